package ru.tornezo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.tornezo.radio.SecureTagCodec;

/**
 * Stand-in for the site (a server) that holds stops, vehicles and tag bindings: a small HTTP
 * server on the loopback address, its objects and release seeded from site.json. It checks tag
 * proofs, issues profile envelopes signed with its own P-256 key, keeps bindings per phone
 * credential, and serves the app's latest release.
 */
public final class StandInSite implements AutoCloseable {
    public final PublicKey publicKey;
    /** The APK served; replace it to corrupt the download after its hash was published. */
    public volatile byte[] apk;
    private final String apkHash;
    private final KeyPair keys;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject release;
    private final Map<String, JSONObject> objects = new HashMap<>();
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, Binding> bindings = new HashMap<>();

    private static final class Binding {
        JSONObject object;
        byte[] info, key, issuedHash, releaseChallenge;
        long generation, revision;
        boolean confirmed;
    }

    public StandInSite() throws Exception {
        JSONObject seed = new JSONObject(new String(resource("/site.json"), StandardCharsets.UTF_8));
        JSONArray list = seed.getJSONArray("objects");
        for (int i = 0; i < list.length(); i++) objects.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
        release = seed.getJSONObject("release");
        apk = resource("/" + release.getString("apk"));
        apkHash = SecureTagCodec.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        publicKey = keys.getPublic();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Whether the tag's signed confirmation of the last profile issued for this object has arrived. */
    public synchronized boolean confirmed(String objectId) {
        for (Binding binding : bindings.values()) if (binding.object.optString("object_id").equals(objectId) && binding.confirmed) return true;
        return false;
    }

    public synchronized boolean bound(String objectId) {
        for (Binding binding : bindings.values()) if (binding.object.optString("object_id").equals(objectId)) return true;
        return false;
    }

    @Override public void close() { server.stop(0); }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInSite.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("Нет файла " + name);
            return in.readAllBytes();
        }
    }

    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/apk")) reply = apk;
            else if (path.equals("/api/app/release"))
                reply = new JSONObject().put("version_code", release.getLong("version_code")).put("version_name", release.getString("version_name"))
                        .put("apk_url", address() + "/apk").put("sha256", apkHash).toString().getBytes(StandardCharsets.UTF_8);
            else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                exchange.getRequestBody().transferTo(body);
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
                synchronized (this) { reply = api(path, token, new JSONObject(body.toString(StandardCharsets.UTF_8.name()))).toString().getBytes(StandardCharsets.UTF_8); }
            }
        } catch (Refusal e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = error("Некорректный запрос: " + e.getMessage());
        }
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
    }

    private static byte[] error(String message) {
        try { return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private JSONObject api(String path, String token, JSONObject body) throws Exception {
        if (path.equals("/api/tags/claim")) return claim(body);
        Binding binding = token == null ? null : bindings.get(token);
        if (binding == null) throw new Refusal(401, "Привязка телефона к метке не найдена или отозвана");
        switch (path) {
            case "/api/tags/radio":
                checkTag(binding, body);
                binding.revision++;
                return new JSONObject().put("object", entry(binding)).put("radio", issue(binding));
            case "/api/tags/calibrate": {
                checkTag(binding, body);
                JSONObject measured = body.getJSONObject("measured");
                if (measured.getLong("tag_id") != binding.object.getLong("radio_id") || measured.getLong("generation") != binding.generation)
                    throw new Refusal(409, "Измерение относится к другому назначению метки");
                binding.object.put("power", measured.getInt("power_dbm")).put("interval", measured.getInt("interval_ms"))
                        .put("mode", measured.getInt("beacon_mode")).put("rssi", body.getInt("rssi_at_1m"));
                binding.revision++;
                return new JSONObject().put("object", entry(binding)).put("radio", issue(binding));
            }
            case "/api/tags/confirm":
                verify(binding.info, Base64.getDecoder().decode(body.getString("proof")), null, binding.issuedHash);
                binding.confirmed = true;
                return new JSONObject().put("confirmed", true);
            case "/api/tags/release":
                binding.releaseChallenge = new byte[32];
                random.nextBytes(binding.releaseChallenge);
                return new JSONObject().put("factory_id", new SecureTagCodec.Info(binding.info).factoryId).put("generation", binding.generation)
                        .put("object_id", binding.object.getString("object_id")).put("released", false)
                        .put("challenge", Base64.getEncoder().encodeToString(binding.releaseChallenge));
            case "/api/tags/release/finish":
                if (binding.releaseChallenge == null) throw new Refusal(409, "Отвязка не начата");
                verify(binding.info, Base64.getDecoder().decode(body.getString("proof")), binding.releaseChallenge, new byte[32]);
                bindings.values().remove(binding);
                return new JSONObject().put("released", true);
            default:
                throw new Refusal(404, "Нет такого запроса: " + path);
        }
    }

    private JSONObject claim(JSONObject body) throws Exception {
        String code = body.getString("code").trim().toUpperCase();
        JSONObject object = objects.get(code);
        if (object == null || usedCodes.contains(code)) throw new Refusal(403, "Код сайта неверен или уже использован");
        byte[] info = Base64.getDecoder().decode(body.getString("info"));
        verify(info, Base64.getDecoder().decode(body.getString("proof")), null, null);
        usedCodes.add(code);
        // The object's earlier binding, if any, ends with the new claim.
        bindings.values().removeIf(b -> b.object == object);
        Binding binding = new Binding();
        binding.object = object;
        binding.info = info;
        binding.generation = new SecureTagCodec.Info(info).generation + 1;
        binding.revision = 1;
        binding.key = new byte[object.getInt("suite") == 1 ? 16 : object.getInt("suite") == 2 ? 32 : 0];
        random.nextBytes(binding.key);
        byte[] token = new byte[24];
        random.nextBytes(token);
        String credential = SecureTagCodec.hex(token);
        bindings.put(credential, binding);
        return new JSONObject().put("binding", credential).put("object", entry(binding)).put("radio", issue(binding));
    }

    /** The request's tag must be the bound one, and its proof must verify against its public point. */
    private void checkTag(Binding binding, JSONObject body) throws Exception {
        byte[] info = Base64.getDecoder().decode(body.getString("info"));
        if (!Arrays.equals(Arrays.copyOfRange(info, 16, 95), Arrays.copyOfRange(binding.info, 16, 95)))
            throw new Refusal(403, "Эта привязка выдана для другой метки");
        verify(info, Base64.getDecoder().decode(body.getString("proof")), null, null);
    }

    /** A null challenge takes the one the proof carries; a null hash accepts any applied profile. */
    private static void verify(byte[] info, byte[] proof, byte[] challenge, byte[] profileHash) throws Refusal {
        try {
            new SecureTagCodec.Info(info).verifyProof(proof, challenge == null ? Arrays.copyOf(proof, 32) : challenge, profileHash);
        } catch (Exception e) {
            throw new Refusal(403, "Подпись метки не подтверждена: " + e.getMessage());
        }
    }

    private JSONObject entry(Binding binding) throws Exception {
        JSONObject object = binding.object, entry = new JSONObject().put("object_id", object.getString("object_id"))
                .put("factory_id", new SecureTagCodec.Info(binding.info).factoryId).put("name", object.getString("name"));
        if (object.has("latitude"))
            entry.put("settings", new JSONObject().put("latitude", object.getDouble("latitude")).put("longitude", object.getDouble("longitude")));
        return entry;
    }

    /** A profile envelope for the bound tag, in SecureTagCodec's format, signed by the site. */
    private JSONObject issue(Binding binding) throws Exception {
        JSONObject object = binding.object;
        byte[] objectId = object.getString("object_id").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[28 + binding.key.length + objectId.length];
        body[0] = 1; body[1] = (byte) object.getInt("suite"); body[2] = (byte) object.getInt("role"); body[3] = (byte) object.getInt("mode");
        StandInTag.le32(body, 4, object.getLong("radio_id")); StandInTag.le32(body, 8, binding.generation); StandInTag.le32(body, 12, binding.revision);
        int interval = object.getInt("interval");
        body[16] = (byte) interval; body[17] = (byte) (interval >> 8); body[18] = (byte) object.getInt("power"); body[19] = (byte) object.getInt("rssi");
        System.arraycopy(binding.info, 16, body, 20, 6);
        body[26] = (byte) binding.key.length;
        System.arraycopy(binding.key, 0, body, 27, binding.key.length);
        body[27 + binding.key.length] = (byte) objectId.length;
        System.arraycopy(objectId, 0, body, 28 + binding.key.length, objectId.length);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(body);
        byte[] envelope = Arrays.copyOf(body, body.length + 64);
        System.arraycopy(Der.toRaw(signer.sign()), 0, envelope, body.length, 64);
        binding.issuedHash = MessageDigest.getInstance("SHA-256").digest(body);
        binding.confirmed = false;
        return new JSONObject().put("envelope", Base64.getEncoder().encodeToString(envelope));
    }
}
