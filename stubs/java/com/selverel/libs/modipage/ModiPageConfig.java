// Stand-in for the settings of the developer's "more apps" drawer (its page comes from the
// developer's service, not reachable here): the drawer only shows the app name.
package com.selverel.libs.modipage;

public class ModiPageConfig {
    public String appName;
    public int highlightColor;
}
