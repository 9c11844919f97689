package cz.dorvezo.ali;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member (method, constructor or field) or a type that the native engine calls, reads,
 * writes or implements. Such members must keep their names and signatures.
 * <p>
 * Nothing reads the annotation at run time; it is a marker for readers and shrinkers.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface JNI {
}
