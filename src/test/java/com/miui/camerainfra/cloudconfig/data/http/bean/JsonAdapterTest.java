/*
 * Round-trips the cloud config beans through Moshi adapters and compares the results with equals,
 * so the beans must compare by value. The expected string also fixes the JSON form that
 * serialising produces.
 */
package com.miui.camerainfra.cloudconfig.data.http.bean;

import static org.junit.Assert.assertEquals;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class JsonAdapterTest {
    private final Moshi mMoshi = new Moshi.Builder().build();

    @Test
    public void beansRoundTripThroughTheirAdapters() throws Exception {
        JsonAdapter<CloudConfigBean> adapter = mMoshi.adapter(CloudConfigBean.class);
        CloudConfigBean bean = new CloudConfigBean(200, new Data(9L,
                Arrays.asList(new Rule(null, "watermark", "r1", "on", 9L), new Rule("{}", "doc", "r2", "off", 3L))), "ok");
        String json = adapter.toJson(bean);
        // The first rule's null content is left out, and keys run in alphabetical order at every
        // level.
        assertEquals("{\"code\":200,\"data\":{\"maxVersion\":9,\"rules\":[{\"moduleKey\":\"watermark\",\"ruleId\":\"r1\",\"status\":\"on\","
                + "\"version\":9},{\"content\":\"{}\",\"moduleKey\":\"doc\",\"ruleId\":\"r2\",\"status\":\"off\",\"version\":3}]},\"msg\":\"ok\"}", json);
        assertEquals(bean, adapter.fromJson(json));

        JsonAdapter<BizCloudConfigBean> biz = mMoshi.adapter(BizCloudConfigBean.class);
        BizCloudConfigBean config = new BizCloudConfigBean("watermark", 4L, "r1", "item",
                Arrays.asList(new Condition("device", "rothko", "eq")), "{\"a\":1}");
        assertEquals(config, biz.fromJson(biz.toJson(config)));
        // An unknown key ("new") is skipped, and absent fields come back as 0, empty strings and
        // an empty list, as the expected bean states.
        assertEquals(new BizCloudConfigBean("m", 0L, "", "", Arrays.asList(), ""), biz.fromJson("{\"moduleKey\":\"m\",\"new\":[1]}"));
    }
}
