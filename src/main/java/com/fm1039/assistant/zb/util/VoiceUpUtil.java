/*
 * Uploads a recorded audio file to the portal API as a multipart POST and returns the server-side
 * file name, or an empty string on any failure. The whole request body is built in memory:
 * credential text from the online user, one form part named file holding the file bytes, then the
 * closing delimiter. The user comes from MmsPlayerActivity.ONLINE_USER, and a null user throws
 * inside the try, so the result is an empty string.
 */
package com.fm1039.assistant.zb.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.fm1039.assistant.zb.Api;
import com.fm1039.assistant.zb.Security;
import com.bramelia.MmsPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VoiceUpUtil {

    public static String uploadMusic(Context context, File file)
    {
        String strResult = "";
        DefaultHttpClient httpClient = null;
        try
        {
            String username = MmsPlayerActivity.ONLINE_USER.getUsername();
            String password = MmsPlayerActivity.ONLINE_USER.getPassword();
            // The password sent is Security.toMD5's result, not the stored value.
            password = Security.toMD5(username, password, MmsPlayerActivity.IS_WEIBO_USER);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Credential text, encoded as UTF-8, is written ahead of the first delimiter line.
            dataOutputStream.write(Api.credentials(username, password, true).getBytes("UTF-8"));
            // These delimiter lines must stay in step with the boundary declared in the
            // Content-Type set below.
            dataOutputStream.writeBytes("\r\n-----------------------------89322229629855\r\n");
            // The part's file name is the current local time plus .3gp.
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()) + ".3gp" + "\"" + "\r\n");
            dataOutputStream.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            // The file is read wholly into the byte array, so memory use grows with its size.
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1)
                dataOutputStream.write(buffer, 0, len);
            inputStream.close();
            dataOutputStream.writeBytes("\r\n-----------------------------89322229629855--\r\n");
            dataOutputStream.flush();
            dataOutputStream.close();

            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(byteArrayOutputStream.toByteArray());
            byteArrayEntity.setContentType("multipart/form-data; boundary=---------------------------89322229629855");

            // Fills the API host, mod=music and code=mp3 into the query string.
            String url = String.format("%s?mod=%s&code=%s&__API__[charset]=utf-8&__API__[output]=json" + "&__API__[auth_type]=jauth1","http://t.radio-portal.example/api.php","music","mp3");
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(byteArrayEntity);

            httpClient = new DefaultHttpClient();

            HttpResponse httpResponse = httpClient.execute(httpPost);

            // a non-200 status leaves the result empty
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                JSONObject object = new JSONObject(strResult);
                System.out.println("11111   "+strResult);
                // Only a status of "true", in any case, yields the filename field; a missing key
                // throws and is caught, leaving an empty result.
                if (object.getString("status").equalsIgnoreCase("true")) {
                	strResult = object.getString("filename");
                } else {
                	strResult = "";
                }
            }

        } catch (Exception e)
        {
        	strResult ="";
        	e.printStackTrace();
        }
        finally
        {
            // Runs whether or not the request succeeded, releasing the client's connections.
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return strResult;
    }
}
