/*
 * Uploads a zip file to a deployment URL as a multipart form POST, together with a password, app
 * name and app id taken from the command line. The arguments and the file are checked first, then
 * the four form parts are built, sent in one request, and the response body is read as text. The
 * run succeeds only when that body is "ok"; any other reply raises an exception.
 */
package net.taltevan.appDeployer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Main {
    static void usage() {
        System.out
                .println("deploy <url> <password> <zipFile> <appName> <appId>");
    }

    public static void main(String[] args) throws Exception {
        // Exactly five positional arguments are required; any other count prints the usage and the
        // count, then returns without sending anything.
        if (args.length != 5) {
            usage();
            System.out.println("args.length == " + args.length);
            return;
        }
        String url = args[0];
        String password = args[1];
        String zipFile = args[2];
        String appName = args[3];
        String appId = args[4];


        File file = new File(zipFile);
        if (!file.exists()) {
            System.out.println("文件不存在：" + zipFile);
            return;
        }
        // A path that exists but is a directory is rejected here rather than failing later during
        // the upload.
        if (!file.isFile()) {
            System.out.println("不是有效的文件：" + zipFile);
            return;
        }


        // Part names are fixed as password, zip, appName and appId; the text parts are encoded as
        // UTF-8 and the zip is sent as raw bytes.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
        FileBody fileBody = new FileBody(file, "application/octet-stream");
        entity.addPart("zip", fileBody);
        entity.addPart("appName", new StringBody(appName, Charset.forName("UTF-8")));
        entity.addPart("appId", new StringBody(appId, Charset.forName("UTF-8")));


        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);

        HttpClient httpclient = new DefaultHttpClient();
        // Reads the response body as UTF-8 text, or null when there is no body
        ResponseHandler<String> handler = new ResponseHandler<String>() {

            @Override
            public String handleResponse(
                    final HttpResponse response) throws ClientProtocolException,
                    IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    return EntityUtils.toString(entity, "UTF-8");
                } else {
                    return null;
                }
            }
        };
        String state = httpclient.execute(httpPost, handler);
        // Trimming lets "ok\n" pass, while "OK" or a null body fails, so the run ends with an
        // exception carrying the response.
        if (state != null && state.trim().equals("ok")) {
            System.out.println("ok");
        } else {
            throw new Exception("deploy failed.response=" + state);
        }
    }
}
