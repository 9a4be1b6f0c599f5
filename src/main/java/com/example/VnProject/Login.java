/*
 * Posts login details to a server's /api/login_check.php on a background thread and hands the
 * parsed answer to a listener on the main thread. doInBackground uses plain HTTP when the URL
 * contains "http:" and HTTPS otherwise. Both paths send the same form-encoded fqdn, password and
 * query fields and parse a JSON reply. A positive "result" fills postAns from "ad_address" and
 * "key". onPostExecute calls the listener whether or not that happened.
 */
package com.example.VnProject;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AsyncTask<PostData, String, String> {
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes the write
     * visible on the main thread.
     */
    private PostAns postAns;
    private Listener listener;
    private String domain = ".vnet.example";

    @Override
    protected String doInBackground(PostData... postData) {
        String key = "";
        if(postData[0].url.indexOf("http:") >= 0){
            key = HttpConnect(postData);
        }else{
            key = HttpsConnect(postData);
        }
        return key;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if(listener != null){
            listener.onSuccess(postAns);
        }
    }

    /**
     * Builds the body as fqdn=…&password=…&query=…, with each value URL-encoded in UTF-8, so "a b"
     * is sent as "a+b". Returns the "key" string on success and an empty string otherwise. Every
     * exception is caught and logged here, so the caller sees only the empty result.
     */
    private String HttpConnect(PostData... postData){
        HttpURLConnection http = null;
        String key = "";

        try {
            URL url = new URL(postData[0].url + "/api/login_check.php");
            StringBuffer sb = new StringBuffer();

            sb.append("fqdn=" + URLEncoder.encode(postData[0].fqdn,"UTF-8"));
            sb.append("&password=" + URLEncoder.encode(postData[0].password,"UTF-8"));
            sb.append("&query=" + URLEncoder.encode(postData[0].query,"UTF-8"));

            // HttpURLConnectionクラスを生成
            http = (HttpURLConnection) url.openConnection();
            // POSTで通信を行う
            http.setRequestMethod("POST");
            // リダイレクトを自動で許可しない
            http.setInstanceFollowRedirects(false);
            // URL接続にデータを書き込む場合はtrue
            http.setDoOutput(true);
            // ヘッダー設定。"application/x-www-form-urlencoded"は、key=value&key=value形式を表している
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 接続時間を設定
            http.setConnectTimeout(3000);
            // ポスト送信
            http.getOutputStream().write(sb.toString().getBytes());

            // ステータスコードを受け取る
            final int status = http.getResponseCode();
            // Only status 200 is accepted. Since redirects are not followed, a 3xx reply, like any
            // other status, leaves the key empty.
            if (status == HttpURLConnection.HTTP_OK) {
                // レスポンスを読み込む
                StringBuilder res = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));

                String line;
                while((line = br.readLine()) != null){
                    res.append(line);
                }
                br.close();

                // Lines are joined without line breaks and must form one JSON object. A missing
                // field makes getInt or getString throw JSONException, which is caught below.
                final JSONObject json = new JSONObject(res.toString());
                if(json.getInt("result") > 0){
                    postAns = new PostAns();
                    postAns.SetPostAns(json.getString("ad_address"),json.getString("key"));
                    key = json.getString("key");
                }

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("vnet", e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return key;
    }

    /**
     * Sends the same request and parses the reply the same way as HttpConnect, but over
     * HttpsURLConnection.
     */
    private String HttpsConnect(PostData... postData){
        HttpsURLConnection http = null;
        String key = "";

        if(postData[0].url.indexOf("https:") < 0){
            postData[0].url = "https://" + postData[0].url;
        }

        try {
            URL url = new URL(postData[0].url + "/api/login_check.php");
            StringBuffer sb = new StringBuffer();

            sb.append("fqdn=" + URLEncoder.encode(postData[0].fqdn,"UTF-8"));
            sb.append("&password=" + URLEncoder.encode(postData[0].password,"UTF-8"));
            sb.append("&query=" + URLEncoder.encode(postData[0].query,"UTF-8"));

            // HttpURLConnectionクラスを生成
            http = (HttpsURLConnection) url.openConnection();
            // POSTで通信を行う
            http.setRequestMethod("POST");
            // リダイレクトを自動で許可しない
            http.setInstanceFollowRedirects(false);
            // URL接続にデータを書き込む場合はtrue
            http.setDoOutput(true);
            // ヘッダー設定。"application/x-www-form-urlencoded"は、key=value&key=value形式を表している
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 接続時間を設定
            http.setConnectTimeout(3000);
            // ポスト送信
            http.getOutputStream().write(sb.toString().getBytes());

            // ステータスコードを受け取る
            final int status = http.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                // レスポンスを読み込む
                StringBuilder res = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));

                String line;
                while((line = br.readLine()) != null){
                    res.append(line);
                }
                br.close();

                final JSONObject json = new JSONObject(res.toString());
                if(json.getInt("result") > 0){
                    postAns = new PostAns();
                    postAns.SetPostAns(json.getString("ad_address"),json.getString("key"));
                    key = json.getString("key");
                }

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        return key;

    }

    /**
     * Must be set before the task finishes; with no listener set, the result is dropped.
     */
    void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * onSuccess runs after every attempt, not only after successful ones, so implementations must
     * handle a null PostAns.
     */
    interface Listener {
        void onSuccess(PostAns postAns);
    }
}
