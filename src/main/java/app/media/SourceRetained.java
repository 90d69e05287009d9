package app.media;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 注解只会在源码中保留，编译为.class文件时会丢弃
 */
@Retention(RetentionPolicy.SOURCE)
public @interface SourceRetained {
}
