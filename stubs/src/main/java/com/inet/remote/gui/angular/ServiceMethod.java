// Stand-in for the host server's API: a method of a remote GUI module that the client calls by name.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * A service method of an {@link AngularApplicationServlet}. See there for how the client calls it.
 *
 * @param <P> the type of the request data, read from the JSON request body
 * @param <R> the type of the answer, sent as JSON for method type 1
 */
public abstract class ServiceMethod<P, R>
{
    /**
     * @return the name under which the client calls this method
     */
    public abstract String getMethodName();

    /**
     * @return 1 for a JSON call, 2 for a method that writes the response itself
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     *
     * @param request the request
     * @param response the response
     * @param data the request data, null if the body is empty or P is Void
     * @return the answer
     * @throws IOException if the method fails
     */
    public abstract R invoke( HttpServletRequest request, HttpServletResponse response, P data ) throws IOException;

    /**
     * Resolves the type argument P through the class hierarchy.
     *
     * @return the class of the request data
     */
    Class<?> getRequestClass()
    {
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        for( Class<?> type = getClass(); type != ServiceMethod.class; type = type.getSuperclass() )
        {
            if( type.getGenericSuperclass() instanceof ParameterizedType )
            {
                ParameterizedType superType = (ParameterizedType)type.getGenericSuperclass();
                TypeVariable<?>[] variables = ((Class<?>)superType.getRawType()).getTypeParameters();
                for( int i = 0; i < variables.length; i++ )
                {
                    Type argument = superType.getActualTypeArguments()[i];
                    arguments.put( variables[i], arguments.getOrDefault( argument, argument ) );
                }
            }
        }
        Type requestType = arguments.getOrDefault( ServiceMethod.class.getTypeParameters()[0], Object.class );
        if( requestType instanceof ParameterizedType )
        {
            requestType = ((ParameterizedType)requestType).getRawType();
        }
        return requestType instanceof Class ? (Class<?>)requestType : Object.class;
    }
}
