/*
 * Stand-in for the access-control server (not the real server): one app connection, served on its
 * own thread. Reads each request packet, answers it from Data and prints one line about it.
 * A successful login (0x6B) holds for this connection.
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Connection implements Runnable {
    static final int DIRECTION_IN = 0;
    static final int DIRECTION_OUT = 1;
    static final int DIRECTION_N = -1;
    private static final int ALLOW = 255;
    private static final int DENY_EXP = 1;

    private final Socket mSocket;
    private final Data mData;
    private final Set<Socket> mClients;
    private JSONObject mUser;
    private ByteArrayOutputStream mBytes;
    private DataOutputStream mReply;
    private String mRequest;
    private String mAnswer;

    Connection(Socket socket, Data data, Set<Socket> clients) {
        mSocket = socket;
        mData = data;
        mClients = clients;
    }

    @Override
    public void run() {
        System.out.println("stub: connection from " + mSocket.getRemoteSocketAddress());
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
            DataOutputStream out = new DataOutputStream(mSocket.getOutputStream());
            while (true) {
                byte[] rest = new byte[in.readInt()];
                in.readFully(rest);
                ByteBuffer packet = ByteBuffer.wrap(rest);
                packet.getInt(); // type: 1, a request
                int code = packet.getInt();
                int trid = packet.getInt();
                mBytes = new ByteArrayOutputStream();
                mReply = new DataOutputStream(mBytes);
                try {
                    handle(code, packet);
                } catch (JSONException | RuntimeException e) {
                    mBytes.reset();
                    mReply.writeInt(1);
                    mAnswer = "rc 1 (bad request: " + e + ")";
                }
                byte[] payload = mBytes.toByteArray();
                ByteBuffer reply = ByteBuffer.allocate(16 + payload.length);
                reply.putInt(12 + payload.length).putInt(2).putInt(code + 1).putInt(trid).put(payload);
                out.write(reply.array());
                out.flush();
                System.out.println("stub: [" + (mUser == null ? "-" : mUser.getString("login")) + "] "
                        + mRequest + " -> " + mAnswer);
            }
        } catch (IOException | JSONException e) {
            System.out.println("stub: connection closed (" + e.getClass().getSimpleName() + ")");
        } finally {
            mClients.remove(mSocket);
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(int code, ByteBuffer p) throws IOException, JSONException {
        mRequest = "code " + code;
        if (code == 0x69) {
            mRequest = "0x69 handshake";
            mReply.writeInt(0);
            for (JSONObject user : mData.mUsers) {
                putString(user.getString("login"));
            }
            putString("");
            mAnswer = "rc 0, " + mData.mUsers.size() + " users";
        } else if (code == 0x6B) {
            login(p);
        } else if (code == 29) {
            int id = p.getInt();
            mRequest = "29 link test " + id;
            mReply.writeInt(id);
            mAnswer = "30 " + id;
        } else if (code == 195) {
            int what = p.getInt();
            mRequest = "195/" + what;
            if (mUser == null) {
                mReply.writeInt(4);
                mAnswer = "rc 4, not logged in";
            } else if (what == 2) {
                mRequest += " personal hash";
                mReply.writeInt(0);
                mReply.writeInt(16);
                mReply.write(md5(mData.mPersonalJson.getBytes(StandardCharsets.UTF_8)));
                mAnswer = "rc 0, md5 of the personal list";
            } else if (what == 3) {
                mRequest += " personal list";
                mReply.writeInt(0);
                putEncrypted(mData.mPersonalJson.getBytes(StandardCharsets.UTF_8));
                mAnswer = "rc 0, " + mData.mEmps.size() + " employees";
            } else if (what == 4) {
                logs(p);
            } else if (what == 5) {
                photo(p.getInt());
            } else if (what == 6 || what == 7) {
                byte[] card = new byte[p.getInt()];
                p.get(card);
                mRequest += (what == 6 ? " online card " : " paydesk card ") + Server.bytesToHex(card);
                Data.Match match = mData.find(card);
                if (match == null) {
                    mReply.writeInt(8);
                    mAnswer = "rc 8, unknown card";
                } else if (what == 6) {
                    online(match, card);
                } else {
                    paydesk(match.emp);
                }
            } else if (what == 8) {
                payment(new JSONObject(decrypt(p)));
            } else {
                mReply.writeInt(10);
                mAnswer = "rc 10, unknown request type";
            }
        } else {
            mReply.writeInt(1);
            mAnswer = "rc 1, unknown request";
        }
    }

    private void login(ByteBuffer p) throws IOException, JSONException {
        p.getInt(); // 7
        byte[] login = new byte[p.getInt()];
        p.get(login);
        byte[] hash = new byte[16];
        p.get(hash);
        byte[] device = new byte[p.remaining() - 4];
        p.get(device);
        JSONObject user = mData.user(new String(login, StandardCharsets.UTF_8));
        mRequest = "0x6B login " + new String(login, StandardCharsets.UTF_8) + " device " + Server.bytesToHex(device);
        if (user == null) {
            mReply.writeInt(4);
            mAnswer = "rc 4, unknown user";
        } else if (!Arrays.equals(hash, md5(user.getString("password").getBytes(StandardCharsets.UTF_8)))) {
            mReply.writeInt(7);
            mAnswer = "rc 7, wrong password";
        } else {
            mUser = user;
            JSONObject session = new JSONObject()
                    .put("user", new JSONObject()
                            .put("reg_auto", user.getBoolean("reg_auto"))
                            .put("reg_in", user.getBoolean("reg_in"))
                            .put("reg_out", user.getBoolean("reg_out")))
                    .put("type", user.getInt("type"))
                    .put("exptime_check", user.getLong("exptime_check"));
            mReply.writeInt(0);
            putString(new JSONObject().put("session", session).toString());
            mAnswer = "rc 0, session type " + user.getInt("type");
        }
    }

    private void logs(ByteBuffer p) throws IOException, JSONException {
        int kind = p.getInt();
        JSONArray logs = new JSONObject(decrypt(p)).getJSONArray("logs");
        List<Integer> ids = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            mData.addLog(log);
            ids.add(log.getInt("id"));
            sb.append(i == 0 ? "" : "; ").append(log.getString("type")).append(" card ").append(log.optString("card"));
            if (log.has("emp_id")) {
                sb.append(" emp ").append(log.getInt("emp_id")).append(" direction ").append(log.getInt("direction"));
            }
            sb.append(" at ").append(log.getString("datetime"));
        }
        mRequest = "195/4/" + kind + (kind == 1 ? " register log" : " send logs") + " [" + sb + "]";
        mReply.writeInt(0);
        if (kind == 1) {
            mReply.writeInt(ids.get(0));
            mAnswer = "rc 0, log id " + ids.get(0);
        } else {
            for (int id : ids) {
                mReply.writeInt(id);
            }
            mReply.writeInt(-1);
            mAnswer = "rc 0, accepted ids " + ids;
        }
    }

    private void photo(int empId) throws IOException, JSONException {
        mRequest += " photo of emp " + empId;
        JSONObject emp = mData.emp(empId);
        if (emp == null) {
            mReply.writeInt(8);
            mAnswer = "rc 8, unknown employee";
            return;
        }
        mReply.writeInt(0);
        mReply.writeInt(emp.getInt("photoVersion"));
        putPhoto(empId);
        mAnswer = "rc 0, version " + emp.getInt("photoVersion") + (mData.photo(empId) == null ? ", no photo" : ", photo");
    }

    private void online(Data.Match match, byte[] card) throws IOException, JSONException {
        JSONObject emp = match.emp;
        boolean expired = Data.expired(match.exptime);
        int in = expired ? DENY_EXP : emp.getInt("inAccess");
        int out = expired ? DENY_EXP : emp.getInt("outAccess");
        int auto = DIRECTION_N;
        boolean regIn = mUser.getBoolean("reg_in");
        if (mUser.getBoolean("reg_auto") && regIn != mUser.getBoolean("reg_out")
                && (regIn ? in : out) == ALLOW) {
            auto = regIn ? DIRECTION_IN : DIRECTION_OUT;
            mData.addLog(new JSONObject().put("type", "PASS_ALLOWED").put("emp_id", emp.getInt("id"))
                    .put("direction", auto).put("card", Server.bytesToHex(card))
                    .put("datetime", Data.format(new Date())));
        }
        mReply.writeInt(0);
        mReply.writeInt(auto);
        mReply.writeInt(out);
        mReply.writeInt(in);
        putEncrypted(Data.wireEmp(emp).toString().getBytes(StandardCharsets.UTF_8));
        putPhoto(emp.getInt("id"));
        if (!allowed(in) || !allowed(out)) {
            JSONObject denials = new JSONObject();
            if (!allowed(in)) {
                denials.put("bDenials", denialNames(expired, emp.optJSONArray("inDenials")));
            }
            if (!allowed(out)) {
                denials.put("aDenials", denialNames(expired, emp.optJSONArray("outDenials")));
            }
            putEncrypted(denials.toString().getBytes(StandardCharsets.UTF_8));
        }
        mAnswer = "rc 0, emp " + emp.getInt("id") + " " + emp.getString("name") + ", in " + in + ", out " + out
                + (auto == DIRECTION_N ? ", no auto pass" : ", pass " + (auto == DIRECTION_IN ? "in" : "out")
                + " registered by the server");
    }

    private static boolean allowed(int access) {
        return access == ALLOW || access == 254;
    }

    private static JSONArray denialNames(boolean expired, JSONArray names) throws JSONException {
        JSONArray out = new JSONArray();
        if (expired) {
            out.put(new JSONObject().put("name", "Card expired"));
        } else {
            for (int i = 0; names != null && i < names.length(); i++) {
                out.put(new JSONObject().put("name", names.getString(i)));
            }
        }
        return out;
    }

    private void paydesk(JSONObject emp) throws IOException, JSONException {
        JSONObject catalog = new JSONObject()
                .put("emp", Data.wireEmp(emp))
                .put("accs", mData.accounts(emp))
                .put("menus", mData.mMenus);
        mReply.writeInt(0);
        putEncrypted(catalog.toString().getBytes(StandardCharsets.UTF_8));
        putPhoto(emp.getInt("id"));
        mAnswer = "rc 0, emp " + emp.getInt("id") + " " + emp.getString("name") + ", accounts "
                + catalog.getJSONArray("accs") + ", " + mData.mMenus.length() + " menus";
    }

    private void payment(JSONObject request) throws IOException, JSONException {
        mRequest += " payment " + request;
        JSONObject emp = mData.emp(request.getInt("empId"));
        if (emp == null) {
            mReply.writeInt(8);
            mAnswer = "rc 8, unknown employee";
            return;
        }
        JSONObject result = mData.pay(emp, request.getJSONArray("items"));
        mReply.writeInt(0);
        putEncrypted(result.toString().getBytes(StandardCharsets.UTF_8));
        mAnswer = "rc 0, " + result;
    }

    private void putString(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        mReply.writeInt(bytes.length);
        mReply.write(bytes);
    }

    private void putEncrypted(byte[] plain) throws IOException {
        byte[] data = Server.encrypt(plain);
        mReply.writeInt(data.length);
        mReply.write(data);
    }

    private void putPhoto(int empId) throws IOException {
        byte[] photo = mData.photo(empId);
        if (photo == null) {
            mReply.writeInt(0);
        } else {
            putEncrypted(photo);
        }
    }

    private static String decrypt(ByteBuffer p) {
        byte[] data = new byte[p.getInt()];
        p.get(data);
        return new String(Server.decrypt(data), StandardCharsets.UTF_8);
    }

    private static byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
