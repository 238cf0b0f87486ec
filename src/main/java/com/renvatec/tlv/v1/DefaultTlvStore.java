package com.renvatec.tlv.v1;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection metadata of the signal classes: which class a module id and message code decode to,
 * and each class's tagged fields.
 */
public class DefaultTlvStore {
    private final Map<Integer, Class> typeCache = new ConcurrentHashMap<>();
    private final Map<Class, Map<Integer, Field>> fieldCache = new ConcurrentHashMap<>();

    private static int typeKey(int moduleId, int msgCode) {
        return (moduleId << 16) | msgCode;
    }

    /**
     * Registers a signal class under the module id and message code of its {@link TlvMsg}.
     */
    public void addTypeMetaCache(Class clz) {
        TlvMsg tlvMsg = (TlvMsg) clz.getAnnotation(TlvMsg.class);
        typeCache.put(typeKey(tlvMsg.moduleId(), tlvMsg.msgCode()), clz);
        getTlvFieldMeta(clz);
    }

    /**
     * The class registered for this module id and message code, or null.
     */
    public Class getTypeClass(int moduleId, int msgCode) {
        return typeCache.get(typeKey(moduleId, msgCode));
    }

    /**
     * Tag to field, in tag order, for the fields marked {@link TlvField}; built on first use.
     */
    public Map<Integer, Field> getTlvFieldMeta(Class clz) {
        Map<Integer, Field> meta = fieldCache.get(clz);
        if (meta == null) {
            meta = new TreeMap<>();
            for (Field field : clz.getDeclaredFields()) {
                TlvField tlvField = field.getAnnotation(TlvField.class);
                if (tlvField != null) {
                    field.setAccessible(true);
                    meta.put(tlvField.tag(), field);
                }
            }
            fieldCache.put(clz, meta);
        }
        return meta;
    }
}
