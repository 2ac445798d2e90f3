/* The app's settings, served to App and web/Crypto through their native getters. */
#include <jni.h>

#define GETTER(cls, name, value) \
  JNIEXPORT jstring JNICALL Java_com_ralrofen_mobile_nc_app_##cls##_##name(JNIEnv *env, jobject self) { \
    return (*env)->NewStringUTF(env, value); }

#define APP_KEY "4d,61,6c,6b,31,32,33,34"
#define APP_IV "11,22,33,44,55,66,77,88"
#define SOAP_URL "http://127.0.0.1:****/MobileService.svc"
#define JSON_URL "http://127.0.0.1:8088/"

GETTER(App, getAppId, APP_KEY)
GETTER(App, getAppIv, APP_IV)
GETTER(App, getAppUrlmservice, SOAP_URL)
GETTER(App, getAppUrlmyurlu1, SOAP_URL)
GETTER(App, getAppUrlmyurlu2, SOAP_URL)
GETTER(App, getAppUrlmyurlu3, SOAP_URL)
GETTER(App, getAppUrlmyurlimg1, JSON_URL)
GETTER(App, getAppUrlmyurlimg2, JSON_URL)
GETTER(App, getAppUrlmyurlimg3, JSON_URL)
GETTER(App, getAppSource, "رالروفن موبايل")
GETTER(App, getAppSourceColor, "#1E5AA8")
GETTER(web_Crypto, getAppId_1key, APP_KEY)
GETTER(web_Crypto, getAppIv_1key, APP_IV)
