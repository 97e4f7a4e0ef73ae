/*
 * Keeps, for each tag id, a JSON record of an applied secure profile and the tag's public point in
 * private preferences, and rebuilds it as a Reference. A record is removed only when the public
 * point matches, and a boot/sequence watermark for each reference admits only newer packets. Every
 * write uses commit, so a failed save is reported to the caller.
 */
package ru.tornezo.tagconfig;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import ru.tornezo.radio.SecureTagCodec;

/** Локальный кэш радиопрофилей защищённых меток и последних принятых счётчиков пакетов. */
final class SecureTagCache {
    private SecureTagCache() {}
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences("secure-radio-references", Context.MODE_PRIVATE); }
    static void save(Context context, SecureTagCodec.Profile profile, SecureTagCodec.Info info) throws Exception {
        // Profiles with suite 0 are not cached, so reference later returns null for them.
        if (profile.suite == 0) return;
        JSONObject value = new JSONObject().put("id", profile.id).put("suite", profile.suite).put("role", profile.role)
                .put("generation", profile.generation).put("revision", profile.revision).put("public", SecureTagCodec.hex(info.publicPoint))
                .put("key", SecureTagCodec.hex(profile.suite == 1 ? profile.key128 : profile.key256));
        if (!prefs(context).edit().putString("ref-" + profile.id, value.toString()).commit())
            throw new IllegalStateException("Профиль применён, но локальный кэш не сохранён");
    }
    static SecureTagCodec.Reference reference(Context context, long id) {
        // A missing or damaged entry parses as "{}" or fails, a getter throws, and the method
        // returns null.
        try { JSONObject value = new JSONObject(prefs(context).getString("ref-" + id, "{}"));
            return new SecureTagCodec.Reference(value.getLong("id"), value.getInt("suite"), value.getInt("role"),
                    value.getLong("generation"), value.getLong("revision"), SecureTagCodec.unhex(value.getString("public")), SecureTagCodec.unhex(value.getString("key"))); }
        catch (Exception e) { return null; }
    }
    static void forget(Context context, long id, SecureTagCodec.Info info) throws Exception {
        // The entry is removed only if its stored public point equals the tag's current one;
        // otherwise it is left as it is.
        SharedPreferences prefs = prefs(context); JSONObject value = new JSONObject(prefs.getString("ref-" + id, "{}"));
        if (value.has("public") && value.getString("public").equals(SecureTagCodec.hex(info.publicPoint))
                && !prefs.edit().remove("ref-" + id).commit()) throw new IllegalStateException("Не удалось удалить локальный радиопрофиль");
    }
    /**
     * The watermark starts at boot 0, sequence 0, and both values are saved in one commit. The
     * packet is accepted only if it is newer and the save succeeds.
     */
    static boolean acceptNew(Context context, SecureTagCodec.Reference ref, SecureTagCodec.Packet packet) {
        SharedPreferences prefs = prefs(context); String base = ref.watermarkKey();
        return packet.newer(prefs.getLong(base + "-boot", 0), prefs.getLong(base + "-sequence", 0)) &&
                prefs.edit().putLong(base + "-boot", packet.header.boot).putLong(base + "-sequence", packet.header.sequence).commit();
    }
}
