/*
 * Holds a default text, a resource key and a resource project, and resolves them through
 * ResManager only when loadKDString is called. Enum constants can therefore be built once while
 * still returning text in the caller's current language.
 */
package kd.taxc.tdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：保存文本、资源键与资源项目，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	public String loadKDString() {
		return ResManager.loadKDString(description, resourceID, systemType);
	}
}
