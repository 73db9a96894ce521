/*
 * Checks that NetworkImageView shows its default source while the image request is in flight,
 * switches to the downloaded bitmap once it arrives, and goes back to the default when given an
 * empty URL. A hand-made HTTP stack holds every request until the test releases it, which makes
 * the in-flight moment observable.
 */
package com.android.volley.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.TestDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkImageViewTest {
    private static final String URL = "http://images.test/photo.png";

    @Test
    public void showsTheDefaultImageUntilTheBitmapArrives() {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 7x5 PNG, so its size tells the downloaded bitmap apart from the 48-pixel-wide default
        // drawable.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final Object served = new Object();
        final boolean[] answer = {false};
        // NoCache makes every request reach the stack, so nothing is served before the release.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new BaseHttpStack() {
            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> headers) {
                synchronized (served) {
                    // The loop guards against spurious wakeups; the request thread waits here
                    // until answer[0] is set under the same lock.
                    while (!answer[0]) {
                        try {
                            served.wait();
                        } catch (InterruptedException e) {
                            return new HttpResponse(500, Collections.<Header>emptyList());
                        }
                    }
                }
                // Only the exact URL gets 200 with the PNG; any other URL gets 404.
                return new HttpResponse(URL.equals(request.getUrl()) ? 200 : 404, Collections.<Header>emptyList(), png.toByteArray());
            }
        }));
        queue.start();
        // Without a sizeOf override the cache counts entries, so it holds up to four bitmaps.
        final LruCache<String, Bitmap> bitmaps = new LruCache<>(4);
        ImageLoader loader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
        NetworkImageView view = new NetworkImageView(context,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/icon").build());

        view.setImageUrl(URL, loader);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        // Adding the view to an activity lays it out, which starts the load; until the release,
        // only the default drawable can be showing.
        TestDevice.await(() -> view.getDrawable() != null);
        assertEquals(48, view.getDrawable().getIntrinsicWidth());

        synchronized (served) {
            answer[0] = true;
            served.notifyAll();
        }
        // After the release the response is decoded and delivered to the view, and await waits
        // until the 7-pixel width shows.
        TestDevice.await(() -> view.getDrawable().getIntrinsicWidth() == 7);
        assertEquals(5, view.getDrawable().getIntrinsicHeight());

        // An empty URL shows the default again at once, with no await needed.
        view.setImageUrl("", loader);
        assertEquals(48, view.getDrawable().getIntrinsicWidth());
        // Stops the queue's dispatcher threads so they don't outlive the test.
        queue.stop();
    }
}
