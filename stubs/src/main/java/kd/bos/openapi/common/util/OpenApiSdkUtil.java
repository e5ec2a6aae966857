// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Imports;
import kd.bos.host.Meta;
import kd.bos.host.Operations;
import kd.bos.openapi.common.result.OpenApiResult;

/** The platform's OpenAPI: a standard save path /v2/{app}/{entity}/{api}_save saves the rows of "data". */
public class OpenApiSdkUtil {
    private static final Pattern SAVE = Pattern.compile("^/v2/[^/]+/([^/]+)/[^/]+_save$");

    public static OpenApiResult invoke(String path, Map<String, Object> req) {
        Matcher m = SAVE.matcher(path);
        if (!m.matches()) {
            throw new IllegalStateException("OpenAPI not configured: " + path);
        }
        String entity = m.group(1);
        List<DynamicObject> objs = new ArrayList<>();
        for (Object row : (Collection<?>) req.get("data")) {
            objs.add(Imports.build(Meta.get(entity).entityType, (Map<?, ?>) row));
        }
        OperationResult result = Operations.execute(entity, "save", objs.toArray(new DynamicObject[0]));
        return new OpenApiResult(result.isSuccess(), result.getMessage(), result.getSuccessPkIds());
    }
}
