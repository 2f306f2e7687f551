/*
 * Backs a dynamic proxy for a transaction connection. close is ignored, so code that hands the
 * connection back leaves the transaction open. Methods declared by ConnectionHolder go to the
 * holder, and all others go to the real connection.
 */
package com.lormenix.fastjdbc.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.RequiredArgsConstructor;

/**
 * 事务连接代理: close() 不关闭连接, 由 endTransaction 释放
 */
@RequiredArgsConstructor
public class ProxyConnectionInvocationHandler implements InvocationHandler {

    private final ConnectionHolder holder;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("close")) {
            return null;
        }
        Object target = method.getDeclaringClass() == ConnectionHolder.class ? holder : holder.getConnection();
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the target's own exception, such as an SQLException, instead of the
            // reflection wrapper.
            throw e.getCause();
        }
    }
}
