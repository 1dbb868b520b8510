// Stand-in for the host agent: a hot property whose value is a Boolean. The log and the
// localizer are only taken.
package com.wily.util.properties.hot;

import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;
import com.wily.util.i18n.IStringLocalizer;

public abstract class BooleanConfigurationProperty extends ConfigurationProperty {

	public BooleanConfigurationProperty(String key, Boolean defaultValue, IModuleFeedbackChannel feedback,
			Module module, IStringLocalizer localizer) {
		super(key, defaultValue);
	}

	Object parse(String text) {
		return Boolean.valueOf(text);
	}
}
