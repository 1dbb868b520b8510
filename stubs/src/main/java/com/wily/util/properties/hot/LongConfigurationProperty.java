// Stand-in for the host agent: a hot property whose value is a Long. The description, the
// validator, the two flags, the log and the localizer are only taken.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.i18n.IStringLocalizer;

public abstract class LongConfigurationProperty extends ConfigurationProperty {

	public LongConfigurationProperty(String key, long defaultValue, String description, Object validator,
			boolean hot, boolean required, IModuleFeedbackChannel feedback, Module module,
			IStringLocalizer localizer) {
		super(key, defaultValue);
	}

	Object parse(String text) {
		return Long.valueOf(text);
	}
}
