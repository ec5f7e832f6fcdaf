package com.duowan.meow.bean.property;

/**
 * 分配给男性用户的名字
 */
public class MaleNames extends PropertyItem {
}
