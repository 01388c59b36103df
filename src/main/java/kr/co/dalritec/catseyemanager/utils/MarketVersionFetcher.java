package kr.co.dalritec.catseyemanager.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.dalritec.catseyemanager.R;

public class MarketVersionFetcher {
    /**
     * Blocking network I/O on the calling thread. Any exception returns null, and so does a page
     * without the start token, or without the end token within 100 chars after it.
     */
    public static String fetchMarketVersion(Context context, String packageName) {
        String html = "";
        HttpURLConnection conn = null;

        try {
            String htmlUrl = context.getString(R.string.google_market_link) + packageName;
            URL url = new URL(htmlUrl);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return null;
            }
            conn.setConnectTimeout(5000); // 5sec
            conn.setUseCaches(false);
            // A page request is a GET: doOutput true would turn it into a POST.
            conn.setDoOutput(false);

            // A non-200 response leaves html empty, so the token search finds nothing and null is
            // returned.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                String line = null;
                while((line = br.readLine()) != null){
                    // Lines are joined without separators, so a token split across lines still
                    // matches.
                    html += line;
                }

                br.close();
            }
            conn.disconnect();
        }
        catch (Exception e){
            e.printStackTrace();

            return null;
        }
        finally {
            // Also closes the reader's stream when the read fails.
            if (conn != null) {
                conn.disconnect();
            }
        }

        String marketVersion = null;

        String SOFTWARE_VERSION_IDENTIFY = context.getString(R.string.google_market_software_token);
        String END_IDENTIFY = context.getString(R.string.google_market_end_token);

        int startIdx = html.indexOf(SOFTWARE_VERSION_IDENTIFY);

        if(startIdx != -1) {

            // The version and the end token must fall within 100 chars after the start token (or
            // before the page ends); without the end token there, null is returned.
            String verStr = html.substring(
                    startIdx + SOFTWARE_VERSION_IDENTIFY.length(),
                    Math.min(startIdx + SOFTWARE_VERSION_IDENTIFY.length() + 100, html.length()));
            int endIdx = verStr.indexOf(END_IDENTIFY);

            // The result is the text between the two tokens, with whitespace trimmed.
            if (endIdx != -1) {
                marketVersion = verStr.substring(0, endIdx).trim();
            }
        }

        return marketVersion;
    }
}
