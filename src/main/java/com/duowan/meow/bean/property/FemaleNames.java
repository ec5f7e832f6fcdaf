package com.duowan.meow.bean.property;

/**
 * 分配给女性用户的名字
 */
public class FemaleNames extends PropertyItem {
}
