package com.example.truelike.activity;

/**
 * The password row of the settings page. The camera takes name and password in one request, so
 * this is the same screen as DeviceSettingNameActivity.
 */
public class DeviceSettingPwdActivity extends DeviceSettingNameActivity {
}
