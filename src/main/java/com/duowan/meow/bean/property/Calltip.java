package com.duowan.meow.bean.property;

/**
 * 主叫时显示的一条提示
 */
public class Calltip extends PropertyItem {
}
