/*
 * Bean for one plan, parsed from JSON by HttpService.getPayTypes; ChooseVipDialog shows price and
 * time on a button and sends payType back to HttpService.pay.
 */
package com.mj.leapvpn.model;

/**
 * 套餐：payType 是用户输入的编号，price 单位为元，time 是时长的说明。
 */
public class PayType {
    private int payType;
    private double price;
    private String time;

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
