/*
 * Calls a forum module's XML-RPC server and maps struct replies onto model objects by field name.
 * Every call builds a new client for module.url + "/rpc" as it stands at that moment, so the url
 * may be set after construction.
 */
package app.core.api;

import app.core.model.forum.ForumModule;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.Map;

/**
 * The XML-RPC client of one forum module's server. The server answers every method with a struct
 * holding "result" (and "result_text" when it refuses); its session cookie is kept by the default
 * CookieHandler, so a sign-in holds for the later calls.
 */
public class ForumService {
    public final ForumModule module;

    public ForumService(ForumModule module) {
        this.module = module;
        // The default handler is process-wide; installing one only when none is set gives every
        // instance a single cookie store and leaves any handler set elsewhere in place.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    public static class Response<T> {
        public boolean success;
        public String message;
        public T data;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> call(String method, Object... params) throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(module.url + "/rpc"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // A reply that is not a struct makes this cast throw ClassCastException.
        return (Map<String, Object>) client.execute(method, params);
    }

    /**
     * Copies a struct's members into the public fields of the same names.
     */
    public static <T> T read(Class<T> type, Object struct) throws Exception {
        T item = type.newInstance();
        for (Map.Entry<?, ?> member : ((Map<?, ?>) struct).entrySet()) {
            try {
                Field field = type.getField((String) member.getKey());
                // A value whose type does not fit the field makes set throw
                // IllegalArgumentException, which ends the whole read.
                field.set(item, member.getValue());
            } catch (NoSuchFieldException ignored) {
                // Members the app does not use are left out.
            }
        }
        return item;
    }
}
