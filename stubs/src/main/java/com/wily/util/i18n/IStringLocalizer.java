// Stand-in for the host agent: its message localizer, which the extension only hands on.
package com.wily.util.i18n;

public interface IStringLocalizer {
}
