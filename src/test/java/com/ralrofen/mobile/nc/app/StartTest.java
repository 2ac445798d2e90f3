package com.ralrofen.mobile.nc.app;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.WebServiceClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** First start, registration, login, password change, forgotten password and the data update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Flow.server();
    }

    @Test
    public void firstStartSyncsSettingsAndOpensRegistration() {
        Flow.open(SplashActivity.class);
        Intent next = Flow.next();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        Flow.until(() -> WebServiceClient.repository.getCustomerInfoField("About") != null);
        assertTrue(WebServiceClient.repository.getCustomerInfoField("CustomerServiceNumbers").contains("777888999"));
    }
}
