/*
 * Checks that Result reads both Alipay answer forms. The pay string form "key={value};..." is read
 * with outer braces removed, nested braces kept and empty values becoming "". Empty input gives an
 * empty resultStatus. The payV2 map form is read value by value.
 */
package com.sy277.sdk.pay.alipay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
    @Test
    public void parsesPayAndPayV2Answers() {
        // Only the outer braces around result are removed, so the JSON inside keeps its own
        // closing braces.
        Result v1 = new Result("resultStatus={9000};memo={};result={{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}}");
        assertEquals("9000", v1.resultStatus);
        assertEquals("", v1.memo);
        assertEquals("{\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}", v1.result);
        Result cancel = new Result("resultStatus={6001};memo={用户中途取消};result={}");
        assertEquals("6001", cancel.resultStatus);
        assertEquals("用户中途取消", cancel.memo);
        assertEquals("", cancel.result);
        assertEquals("", new Result("").resultStatus);

        Map<String, String> map = new HashMap<>();
        map.put("resultStatus", "8000");
        map.put("memo", "处理中");
        map.put("result", "{}");
        Result v2 = new Result(map);
        assertEquals("8000", v2.resultStatus);
        assertEquals("处理中", v2.memo);
        assertEquals("{}", v2.result);
    }
}
