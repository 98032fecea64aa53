// Stand-in for the host framework's marker of REST methods that work on the customer named by the
// request (request property X-Customer, which the sign-in filter sets from the header X-Customer).
package com.me.ems.framework.common.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface CustomerSegmented {
}
