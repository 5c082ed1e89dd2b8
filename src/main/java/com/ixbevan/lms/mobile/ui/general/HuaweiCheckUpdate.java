/*
 * An activity that adds nothing to what BaseActivity already provides.
 */
package com.ixbevan.lms.mobile.ui.general;

public class HuaweiCheckUpdate extends BaseActivity {
}
