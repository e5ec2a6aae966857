// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;

/** Finds API controllers by their annotations, from the list that ships with the code: api-controllers.txt. */
public class Api {
    public static Object call(String path, String body) {
        for (String cls : controllers()) {
            try {
                Class<?> c = Class.forName(cls);
                ApiMapping mapping = c.getAnnotation(ApiMapping.class);
                if (c.getAnnotation(ApiController.class) == null || mapping == null) {
                    continue;
                }
                for (Method method : c.getMethods()) {
                    ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                    if (post != null && path.equals(mapping.value() + post.value())) {
                        Parameter[] params = method.getParameters();
                        Object[] args = new Object[params.length];
                        for (int i = 0; i < params.length; i++) {
                            args[i] = params[i].getAnnotation(ApiRequestBody.class) != null ? JSON.parseObject(body) : null;
                        }
                        Object result = method.invoke(c.getDeclaredConstructor().newInstance(), args);
                        Host.log("api: " + path + " " + JSONObject.toJSONString(result));
                        return result;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        }
        Host.log("api: " + path + " not found");
        return null;
    }

    private static String[] controllers() {
        try (InputStream in = Api.class.getResourceAsStream("/api-controllers.txt")) {
            return in == null ? new String[0] : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
