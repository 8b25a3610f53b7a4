/*
 * Process-wide two-level store: a scope name maps to a map of entry names to values, reached
 * through a lazily created singleton. put creates a scope's map on first use, and get returns the
 * caller's default when the scope or the name is absent. Only the singleton creation is
 * synchronized; the ArrayMaps themselves are not.
 */
package app.util;

import android.util.ArrayMap;

/**
 * 用于暂存一些数据
 */
public class ScopedCache {

    private static ScopedCache instance;
    private ArrayMap<String,ArrayMap<String,Object>> scopes;

    public static final String SCOPE_ARTICLE_CACHE="scope_article_cache";
    public static final String SCOPE_CHANNEL_COLLECTION="scope_channel_collection";

    public static final String SCOPE_USER_LOGIN_RESULT_RETRY_ENABLE="scope_user_login_result_retry_enable";


    public static ScopedCache getInstance() {

        if(instance==null){
            synchronized (ScopedCache.class){
                if(instance==null){
                    instance=new ScopedCache();
                }
            }
        }

        return instance;
    }

    public ScopedCache(){
        scopes=new ArrayMap<>();
    }

    public Object get(String scope,String name){
        return get(scope,name,null);
    }

    /**
     * A name stored with a null value is returned as null, not as the default, because containsKey
     * succeeds.
     */
    public Object get(String scope,String name,Object defaultObj){
        if(!scopes.containsKey(scope)){
            return defaultObj;
        }

        ArrayMap<String,Object> scopeMap=scopes.get(scope);

        if(scopeMap==null||!scopeMap.containsKey(name)){
            return defaultObj;
        }

        return scopeMap.get(name);
    }

    /**
     * Parses the value's string form. Throws NullPointerException when both the value and the
     * default are null, and NumberFormatException when the text is not an integer.
     */
    public int getInt(String scope,String name,Object defaultObj){
        return Integer.parseInt(get(scope,name,defaultObj).toString());
    }


    public void put(String scope,String name,Object val){
        if(!scopes.containsKey(scope)){
            scopes.put(scope,new ArrayMap<String, Object>());
        }

        ArrayMap<String,Object> scopeMap=scopes.get(scope);

        // Covers a scope key that is present but mapped to null, so the entry always lands in a
        // real map.
        if(scopeMap==null){
            scopeMap=new ArrayMap<>();
            scopes.put(scope,scopeMap);
        }

        scopeMap.put(name,val);
    }
}
