package kd.taxc.tdm.business.integration.supplier.dzka.helper;

import kd.taxc.tdm.formplugin.utils.SystemParamUtils;

/**
 * 南方电子口岸
 */
public class DzkaHelper {

    private static final String APP_NUMBER = "tdm";
    /** 南方电子口岸接入配置 */
    private static final String PARAM_DZKA = "dzkaconfig";

    /**
     * Whether the electronic port is configured: the app parameter is true or holds a setting.
     */
    public static boolean supportDzka() {
        Object config = SystemParamUtils.getAppParameter(APP_NUMBER, PARAM_DZKA);
        if (config instanceof Boolean) {
            return (Boolean) config;
        }
        return config != null && !config.toString().trim().isEmpty();
    }
}
