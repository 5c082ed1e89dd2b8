/*
 * Builds a multipart/form-data POST body in memory and reads the reply as JSON. Volley asks
 * getBodyContentType and getBody for the content, and the same boundary appears in the header and
 * in each delimiter. Volley then calls parseNetworkResponse on its worker thread and
 * deliverResponse with the parsed object on the main thread.
 */
package com.ixbevan.lms.mobile.services;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A POST of multipart/form-data: one part per text parameter, then one per file. A file whose
 * data is null is left out. The reply is read as a JSON object.
 */
public class VolleyMultipartRequest extends Request<JSONObject> {

    /**
     * A fresh boundary per request, made from the creation time. No field value or file may
     * contain "--" followed by it, or the server would split the body there.
     */
    private final String boundary = "LmsBoundary" + System.currentTimeMillis();
    private final Map<String, String> params;
    private final Map<String, DataPart> files;
    private final Response.Listener<JSONObject> listener;

    public VolleyMultipartRequest(String url, Map<String, String> params, Map<String, DataPart> files,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each text field becomes "--boundary", a form-data header naming the key, a blank line,
        // the value and CRLF; for example, amount=12.50 gives a part whose body is 12.50.
        for (Map.Entry<String, String> param : params.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                    + "\"\r\n\r\n" + param.getValue() + "\r\n");
        }
        for (Map.Entry<String, DataPart> file : files.entrySet()) {
            DataPart part = file.getValue();
            // Parts without data are skipped, header included.
            if (part.data == null) {
                continue;
            }
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            out.write(part.data, 0, part.data.length);
            write(out, "\r\n");
        }
        // The closing boundary ends with "--". Both params and files must be non-null, since both
        // are iterated.
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header and defaults to UTF-8. A body that is
            // not a JSON object becomes a ParseError for the error listener.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] data;

        public DataPart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }
}
