/* Stand-in for the channel SDK's order (see MiCommplatform). */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    /**
     * Only stored: this stub's miUniPay never reads these, whereas the real SDK's payment uses the
     * order.
     */
    private String cpOrderId;
    private String productCode;
    private String cpUserInfo;
    private int count;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
