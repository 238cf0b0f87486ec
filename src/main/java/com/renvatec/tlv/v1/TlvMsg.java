package com.renvatec.tlv.v1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Module id and message code of a signal class; together they pick the class when a frame is
 * decoded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TlvMsg {
    int moduleId();

    int msgCode();
}
