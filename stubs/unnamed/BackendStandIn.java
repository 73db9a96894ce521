/*
 * Stand-in for the app's backend and for the IP-info service: a Volley HTTP stack that answers in
 * the process. Runs put it in place as NetworkQueue.network; the program itself never names it.
 * Requests to the backend address are kept in order and answered 200 with an empty JSON object, a
 * GET of the IP-info address answers with the country the run gives, anything else answers 404.
 */
package unnamed;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn extends BaseHttpStack {
    static final String IP_INFO_URL = "http://ip-api.com/json";

    /** One request the backend received. */
    public static final class Received {
        public final int method;
        public final String url;
        public final JSONObject body;

        Received(int method, String url, JSONObject body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }
    }

    private final String backendUrl;
    private final String countryCode;
    private final List<Received> received = new ArrayList<>();
    private int ipInfoRequests;

    public BackendStandIn(Context context, String countryCode) {
        this.backendUrl = context.getString(AppResources.StringIds.backendUrl);
        this.countryCode = countryCode;
    }

    /** Puts a new stand-in in place of the network, with a new queue. */
    public static BackendStandIn install(Context context, String countryCode) {
        BackendStandIn backend = new BackendStandIn(context, countryCode);
        synchronized (NetworkQueue.class) {
            if (NetworkQueue.queue != null) {
                NetworkQueue.queue.stop();
                NetworkQueue.queue = null;
            }
            NetworkQueue.network = backend;
        }
        return backend;
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public synchronized int ipInfoRequests() {
        return ipInfoRequests;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws AuthFailureError {
        String url = request.getUrl();
        List<Header> headers = Collections.emptyList();
        if (url.startsWith(backendUrl)) {
            byte[] body = request.getBody();
            try {
                JSONObject json = body == null ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
                synchronized (this) {
                    received.add(new Received(request.getMethod(), url, json));
                }
            } catch (JSONException e) {
                return new HttpResponse(400, headers, new byte[0]);
            }
            return new HttpResponse(200, headers, "{}".getBytes(StandardCharsets.UTF_8));
        }
        if (url.equals(IP_INFO_URL) && request.getMethod() == Request.Method.GET) {
            synchronized (this) {
                ipInfoRequests++;
            }
            // The real ip-api.com JSON answer carries many more fields, such as country, region
            // and query; this stub sends only status and countryCode.
            String answer = "{\"status\":\"success\",\"countryCode\":" + JSONObject.quote(countryCode) + "}";
            return new HttpResponse(200, headers, answer.getBytes(StandardCharsets.UTF_8));
        }
        return new HttpResponse(404, headers, new byte[0]);
    }
}
