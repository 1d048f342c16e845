// Stand-in for the device's SMS transport (JSR 120): a text message held in memory (see Connection).
package org.microemu.cldc.sms;

import javax.wireless.messaging.TextMessage;

class TextSms extends Sms implements TextMessage {
    private String payload;

    TextSms(String address) {
        super(address);
    }

    Sms received(String from) {
        TextSms copy = new TextSms(from);
        copy.payload = payload;
        return copy.stamp();
    }

    public String getPayloadText() {
        return payload;
    }

    public void setPayloadText(String data) {
        payload = data;
    }
}
