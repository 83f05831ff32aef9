/*
 * Uploads the link given in the video system property, or an empty link when it is unset, and
 * prints whether it was uploaded, refused with its error, or timed out. Either callback releases
 * the latch, and the test waits on it with no time limit.
 */
package de.torbetec.threesixtystv.Request;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example caller: uploads the link given as -Dvideo (see README)
 */
@RunWith(RobolectricTestRunner.class)
public class UploadVideoExample {

    @Test
    public void upload() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new UploadVideo(System.getProperty("video", "")) {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                System.out.println(isSuccess() ? "uploaded" : "refused: " + getError_msg());
                done.countDown();
            }

            @Override
            public void onTimeout() {
                System.out.println("timed out");
                done.countDown();
            }
        }.sendRequest();
        done.await();
    }
}
