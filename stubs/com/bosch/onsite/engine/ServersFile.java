package com.bosch.onsite.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the recorders and cameras the native engine reaches over the network: the servers
 * that exist are read from a JSON file (README, "The servers file") whose path the system property
 * engine.servers gives; stubs/servers.json by default.
 */
final class ServersFile {

    static final String PROPERTY = "engine.servers";

    static final class Camera {
        String name;
        boolean ptz, replay, audio;
        int relays;
        final String[] presets = {"", "", "", "", "", "", "", "", "", "", "", ""};
        final float[][] presetPositions = new float[Engine.MAX_NUM_PRESETS][];
    }

    static final class Account {
        String name, url, user;
        int type, status;
    }

    static final class Server {
        int index;
        String site, host, user, password;
        int port;
        boolean https, newCertificate;
        final List<Camera> cameras = new ArrayList<>();
        final List<Account> accounts = new ArrayList<>();
    }

    private ServersFile() {
    }

    static List<Server> read() {
        String path = System.getProperty(PROPERTY, "stubs/servers.json");
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            List<Server> servers = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                Server s = new Server();
                s.index = i;
                s.host = o.getString("host");
                s.https = o.optBoolean("https", true);
                s.port = o.optInt("port", s.https ? 443 : 80);
                s.site = o.optString("site", s.host);
                s.user = o.optString("user");
                s.password = o.optString("password");
                s.newCertificate = o.optBoolean("newCertificate");
                JSONArray cameras = o.optJSONArray("cameras");
                for (int j = 0; cameras != null && j < cameras.length(); j++) {
                    JSONObject c = cameras.getJSONObject(j);
                    Camera camera = new Camera();
                    camera.name = c.getString("name");
                    camera.ptz = c.optBoolean("ptz");
                    camera.replay = c.optBoolean("replay");
                    camera.audio = c.optBoolean("audio");
                    camera.relays = c.optInt("relays");
                    s.cameras.add(camera);
                }
                JSONArray accounts = o.optJSONArray("accounts");
                for (int j = 0; accounts != null && j < accounts.length(); j++) {
                    JSONObject a = accounts.getJSONObject(j);
                    Account account = new Account();
                    account.name = a.getString("name");
                    String type = a.optString("type", "ftp");
                    account.type = type.equals("ftp") ? ExportAccount.TYPE_FTP
                            : type.equals("dropbox") ? ExportAccount.TYPE_DROPBOX : ExportAccount.TYPE_INVALID;
                    account.url = a.optString("url");
                    account.user = a.optString("user");
                    String status = a.optString("status", "ok");
                    account.status = status.equals("denied") ? ExportAccount.STATUS_ACCESS_DENIED
                            : status.equals("error") ? ExportAccount.STATUS_ERROR : ExportAccount.STATUS_OK;
                    s.accounts.add(account);
                }
                servers.add(s);
            }
            return servers;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the servers file " + path + " (system property " + PROPERTY + ")", e);
        }
    }
}
