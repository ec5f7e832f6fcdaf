package com.duowan.meow.bean.property;

/**
 * 被叫时显示的一条提示
 */
public class Calledtip extends PropertyItem {
}
