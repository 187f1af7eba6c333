/*
 * Exposes the Supabase Auth REST endpoints as App Inventor blocks: sign-up, password sign-in,
 * anonymous sign-in, ID token sign-in, magic link, OTP send and verify, token refresh, user fetch
 * and update, sign-out and password reset. Each action method first checks the isPlatformValid
 * flag and its required inputs on the calling thread, reporting problems through reportError. It
 * then builds a JSON body and hands the request to the inherited executeRequest inside
 * AsynchUtil.runAsynchronously. Callbacks for sign-up, sign-in, OTP verification, refresh and user
 * update pass the response text through autoStoreTokens, which updates the shared accessToken,
 * refreshToken and userId fields, and then fire a matching event. GetUser, UpdateUser and SignOut
 * depend on an access token already stored by an earlier sign-in.
 */
package cn.telralix.Supabase;

import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import org.json.JSONObject;

/**
 * Supabase 无UI扩展：身份认证
 */
@DesignerComponent(
    version = 1,
    description = "Supabase身份认证扩展，支持邮箱密码、手机号、匿名登录、Magic Link、OTP验证码等认证方式。" +
                  "<a href=\"https://supabase.com/docs/guides/auth\" target=\"_blank\">API文档</a>",
    helpUrl = "https://www.appstudio.example/reference/extensions/Supabase.html#Auth",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    iconName = "aiwebres/supabase_auth.png",
    versionName = "1.0"
)
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET")
public class SupabaseAuth extends SupabaseCore {

    // ========== Auth专有状态 ==========
    private String refreshToken = "";
    /**
     * Like refreshToken above, it starts as an empty string, is filled only by autoStoreTokens,
     * and is emptied again in the SignOut callback.
     */
    private String userId = "";

    /**
     * Delegates setup to SupabaseCore and logs under the Supabase tag. The two Auth fields start
     * empty, so RefreshToken and UserId read as empty until a response has been stored.
     */
    public SupabaseAuth(ComponentContainer container) {
        super(container);
        android.util.Log.d("Supabase", "SupabaseAuth Created");
    }

    // ========== 配置属性（覆写） ==========

    @Override
    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "Supabase项目URL（如 https://xxxxx.supabase.co）。"
            + "在Supabase控制台Settings>API中获取"
    )
    public void ProjectUrl(String projectUrl) {
        // Overridden only to attach designer and block annotations to this component. Storage
        // stays in the base class, whose getEffectiveProjectUrl supplies the prefix for every
        // endpoint path below.
        super.ProjectUrl(projectUrl);
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "Supabase项目URL"
    )
    @Override
    public String ProjectUrl() {
        // Returns the value kept by SupabaseCore, so any component sharing that base reads it the
        // same way.
        return super.ProjectUrl();
    }

    @Override
    @DesignerProperty(defaultValue = "", editorType = "string")
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "项目公钥（即Supabase控制台Settings>API中的anon/public key）。"
            + "所有请求都需要此密钥，无论用户是否登录"
    )
    public void PublishableKey(String publishableKey) {
        // Overridden only for the annotations; every request in this class, signed in or not, goes
        // through the base class that holds this key.
        super.PublishableKey(publishableKey);
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "项目公钥"
    )
    @Override
    public String PublishableKey() {
        // Returns the key as stored by the base class.
        return super.PublishableKey();
    }

    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "访问令牌，登录成功后自动存储。跨页面使用时可读取此属性传递给其他组件"
    )
    @Override
    public String AccessToken() {
        // Read-only in this class, since no setter is declared here. The value is written by
        // autoStoreTokens and cleared to empty in the SignOut callback.
        return super.AccessToken();
    }

    @Override
    @DesignerProperty(defaultValue = "10000", editorType = "non_negative_integer")
    @SimpleProperty
    public void Timeout(int timeout) {
        // The designer default of 10000 means ten seconds, since the getter's description gives
        // the unit as milliseconds.
        super.Timeout(timeout);
    }

    @Override
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "HTTP请求超时时间（毫秒）"
    )
    public int Timeout() {
        // Passes through to the base class value used by executeRequest calls.
        return super.Timeout();
    }

    // ========== Auth专有属性 ==========

    /**
     * 刷新令牌，登录成功后自动存储。
     */
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "刷新令牌，登录成功后自动存储"
    )
    public String RefreshToken() {
        // Returns the last non-empty refresh_token found by autoStoreTokens. RefreshAccessToken
        // reads the same field and refuses to run while it is empty.
        return refreshToken;
    }

    /**
     * 用户ID，登录成功后自动存储。
     */
    @SimpleProperty(
        category = PropertyCategory.BEHAVIOR,
        description = "用户ID，登录成功后自动存储"
    )
    public String UserId() {
        // Holds the first non-empty id found under user.id, id or uid in a stored response.
        // GetUser does not update it, because its callback skips autoStoreTokens.
        return userId;
    }

    // ========== 注册 ==========

    /**
     * 邮箱密码注册。
     *
     * @param email 邮箱
     * @param password 密码（至少6位）
     */
    @SimpleFunction(description = "邮箱密码注册。email: 邮箱, password: 密码(至少6位)")
    public void SignUpWithEmail(final String email, final String password) {
        // The platform flag is checked before any input, so an invalid platform always reports
        // code 999 under the SignUp operation name, whatever the arguments.
        if (!isPlatformValid) {
            reportError("SignUp", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // A value that is blank after trimming counts as empty, so "   " is rejected with code -1
        // and no network call is made.
        if (email == null || email.trim().isEmpty()) {
            reportError("SignUp", -1, "邮箱不能为空");
            return;
        }
        if (password == null || password.trim().isEmpty()) {
            reportError("SignUp", -1, "密码不能为空");
            return;
        }
        // A false result from validateConfig ends the call here, before any background task is
        // started.
        if (!validateConfig()) return;

        // The network call runs off the UI thread. The final email and password parameters are
        // captured by the lambda.
        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                // Both values are sent trimmed, so " secret " goes out as "secret".
                body.put("email", email.trim());
                body.put("password", password.trim());

                // Posts to /auth/v1/signup with false as the fifth argument, as do the other calls
                // that can run before sign-in. Calls guarded by validateConfigWithToken pass true
                // instead.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/signup",
                    body.toString(), "SignUp", false,
                    (responseCode, result) -> {
                        // Tokens are stored before SignUpSuccess fires, so handlers can already
                        // read AccessToken, RefreshToken and UserId. If the response has none of
                        // them, autoStoreTokens leaves the old values in place.
                        autoStoreTokens(result);
                        SignUpSuccess();
                    });
            } catch (Exception e) {
                // Catches failures while building the JSON body or calling executeRequest and
                // reports them with code -1 under SignUp.
                reportError("SignUp", -1, "注册失败: " + e.getMessage());
            }
        });
    }

    /**
     * 手机号密码注册。
     * 需要在Supabase控制台配置SMS Provider（如Twilio）。
     *
     * @param phone 手机号（如 +8613000000000）
     * @param password 密码（至少6位）
     */
    @SimpleFunction(description = "手机号密码注册。phone: 手机号(如+8613000000000), password: 密码(至少6位)。需在控制台配置SMS Provider(如Twilio)")
    public void SignUpWithPhone(final String phone, final String password) {
        // Same gate and operation name as the email sign-up, so errors from both variants arrive
        // under SignUp.
        if (!isPlatformValid) {
            reportError("SignUp", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Only emptiness is checked; the phone format is not validated here.
        if (phone == null || phone.trim().isEmpty()) {
            reportError("SignUp", -1, "手机号不能为空");
            return;
        }
        if (password == null || password.trim().isEmpty()) {
            reportError("SignUp", -1, "密码不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                // Same signup endpoint as the email version; only the body key differs, phone
                // instead of email.
                body.put("phone", phone.trim());
                body.put("password", password.trim());

                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/signup",
                    body.toString(), "SignUp", false,
                    (responseCode, result) -> {
                        // Stores any returned tokens before raising the shared SignUpSuccess
                        // event.
                        autoStoreTokens(result);
                        SignUpSuccess();
                    });
            } catch (Exception e) {
                reportError("SignUp", -1, "注册失败: " + e.getMessage());
            }
        });
    }

    // ========== 登录 ==========

    /**
     * 邮箱密码登录。
     * 登录成功后AccessToken和RefreshToken自动存储。
     *
     * @param email 邮箱
     * @param password 密码
     */
    @SimpleFunction(description = "邮箱密码登录")
    public void SignInWithEmailPassword(final String email, final String password) {
        // Operation name SignIn is shared by the email and phone password sign-ins.
        if (!isPlatformValid) {
            reportError("SignIn", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (email == null || email.trim().isEmpty()) {
            reportError("SignIn", -1, "邮箱不能为空");
            return;
        }
        if (password == null || password.trim().isEmpty()) {
            reportError("SignIn", -1, "密码不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());
                body.put("password", password.trim());

                // grant_type=password in the query selects the password grant on the token
                // endpoint, while the credentials travel in the JSON body.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/token?grant_type=password",
                    body.toString(), "SignIn", false,
                    (responseCode, result) -> {
                        // A successful sign-in is what makes the token-bearing calls such as
                        // GetUser usable, since they rely on the accessToken stored here.
                        autoStoreTokens(result);
                        SignInSuccess();
                    });
            } catch (Exception e) {
                reportError("SignIn", -1, "登录失败: " + e.getMessage());
            }
        });
    }

    /**
     * 手机号密码登录。
     * 需要在Supabase控制台配置SMS Provider（如Twilio）。
     *
     * @param phone 手机号
     * @param password 密码
     */
    @SimpleFunction(description = "手机号密码登录。需在控制台配置SMS Provider(如Twilio)")
    public void SignInWithPhonePassword(final String phone, final String password) {
        if (!isPlatformValid) {
            reportError("SignIn", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (phone == null || phone.trim().isEmpty()) {
            reportError("SignIn", -1, "手机号不能为空");
            return;
        }
        if (password == null || password.trim().isEmpty()) {
            reportError("SignIn", -1, "密码不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone.trim());
                body.put("password", password.trim());

                // Same endpoint and grant as the email sign-in, with phone as the body key.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/token?grant_type=password",
                    body.toString(), "SignIn", false,
                    (responseCode, result) -> {
                        autoStoreTokens(result);
                        SignInSuccess();
                    });
            } catch (Exception e) {
                reportError("SignIn", -1, "登录失败: " + e.getMessage());
            }
        });
    }

    /**
     * 匿名登录。
     * 需要在Supabase控制台的 Authentication > Providers 中启用匿名登录。
     */
    @SimpleFunction(description = "匿名登录。需先在Supabase控制台 Authentication > Providers > Anonymous 启用")
    public void SignInAnonymously() {
        // No input arguments, so after the platform gate only the configuration is checked.
        if (!isPlatformValid) {
            reportError("SignInAnonymously", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                // An empty JSON object posted to the signup endpoint, with no email or phone,
                // makes up the anonymous request. The resulting tokens are stored like those of
                // any sign-in.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/signup",
                    "{}", "SignInAnonymously", false,
                    (responseCode, result) -> {
                        autoStoreTokens(result);
                        // Fires its own event rather than SignInSuccess, so blocks can tell an
                        // anonymous session from one made with credentials.
                        AnonymousSignInSuccess();
                    });
            } catch (Exception e) {
                reportError("SignInAnonymously", -1, "匿名登录失败: " + e.getMessage());
            }
        });
    }

    /**
     * 通过第三方ID Token登录（适合移动端）。
     * 需要在Supabase控制台启用对应的Provider（如Google、Apple等）。
     *
     * @param provider 提供商（如: google, apple, azure, facebook等）
     * @param idToken 第三方返回的ID Token
     */
    @SimpleFunction(description = "通过第三方ID Token登录（适合移动端）。provider: 提供商(如google、apple), idToken: 第三方返回的ID Token。需在控制台启用对应Provider")
    public void SignInWithIdToken(final String provider, final String idToken) {
        if (!isPlatformValid) {
            reportError("SignInWithIdToken", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Both provider and token must be non-blank; the provider name is sent as given, only
        // trimmed, for example "google".
        if (provider == null || provider.trim().isEmpty()) {
            reportError("SignInWithIdToken", -1, "提供商不能为空");
            return;
        }
        if (idToken == null || idToken.trim().isEmpty()) {
            reportError("SignInWithIdToken", -1, "ID Token不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("provider", provider.trim());
                // The body key is id_token, matching the grant_type=id_token query on the token
                // endpoint below.
                body.put("id_token", idToken.trim());

                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/token?grant_type=id_token",
                    body.toString(), "SignInWithIdToken", false,
                    (responseCode, result) -> {
                        autoStoreTokens(result);
                        // Reuses SignInSuccess, so handlers see no difference from a password
                        // sign-in.
                        SignInSuccess();
                    });
            } catch (Exception e) {
                reportError("SignInWithIdToken", -1, "ID Token登录失败: " + e.getMessage());
            }
        });
    }

    /**
     * 发送Magic Link邮箱验证登录链接。
     * 用户收到邮件后点击链接即可登录，无需输入密码。
     *
     * @param email 邮箱
     */
    @SimpleFunction(description = "发送Magic Link邮件。用户点击邮件中的链接即可登录")
    public void SendMagicLink(final String email) {
        if (!isPlatformValid) {
            reportError("SendMagicLink", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Magic links are email-only here; there is no phone variant.
        if (email == null || email.trim().isEmpty()) {
            reportError("SendMagicLink", -1, "邮箱不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());

                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/magiclink",
                    body.toString(), "SendMagicLink", false,
                    (responseCode, result) -> MagicLinkSent(responseCode, result));
            } catch (Exception e) {
                reportError("SendMagicLink", -1, "发送Magic Link失败: " + e.getMessage());
            }
        });
    }

    // ========== OTP验证码 ==========

    /**
     * 发送手机验证码(OTP)。
     * 需要在控制台配置SMS Provider（如Twilio）。
     *
     * @param phone 手机号（含国家码，如 +8613000000000）
     * @param createUser 是否自动创建用户
     */
    @SimpleFunction(description = "发送手机验证码(OTP)。phone: 手机号, createUser: 是否自动创建用户。需在控制台配置SMS Provider(如Twilio)")
    public void SendOtp(final String phone, final boolean createUser) {
        if (!isPlatformValid) {
            reportError("SendOtp", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Phone must be non-blank; the description expects a country code prefix, but none is
        // enforced.
        if (phone == null || phone.trim().isEmpty()) {
            reportError("SendOtp", -1, "手机号不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("phone", phone.trim());
                // createUser is put as a JSON boolean, so the body reads "create_user": true
                // rather than a string.
                body.put("create_user", createUser);

                // Posts to /auth/v1/otp and stores no tokens, because a session only comes back
                // from the verify step.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/otp",
                    body.toString(), "SendOtp", false,
                    (responseCode, result) -> OtpSent(responseCode, result));
            } catch (Exception e) {
                reportError("SendOtp", -1, "发送验证码失败: " + e.getMessage());
            }
        });
    }

    /**
     * 发送邮箱验证码(OTP)。
     *
     * @param email 邮箱地址
     */
    @SimpleFunction(description = "发送邮箱验证码(OTP)")
    public void SendEmailOtp(final String email) {
        if (!isPlatformValid) {
            reportError("SendEmailOtp", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (email == null || email.trim().isEmpty()) {
            reportError("SendEmailOtp", -1, "邮箱不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());
                // The email variant always sends type signup and no create_user flag, unlike
                // SendOtp.
                body.put("type", "signup");

                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/otp",
                    body.toString(), "SendEmailOtp", false,
                    (responseCode, result) -> OtpSent(responseCode, result));
            } catch (Exception e) {
                reportError("SendEmailOtp", -1, "发送邮箱验证码失败: " + e.getMessage());
            }
        });
    }

    /**
     * 验证手机验证码(OTP)。
     *
     * @param phone 手机号
     * @param token 收到的验证码
     */
    @SimpleFunction(description = "验证手机验证码(OTP)。phone: 手机号, token: 验证码。需在控制台配置SMS Provider(如Twilio)")
    public void VerifyPhoneOtp(String phone, String token) {
        // Passes an empty email, which verifyOtp skips, so the body carries only type sms, the
        // token and the phone.
        verifyOtp("sms", token, phone, "");
    }

    /**
     * 验证邮箱验证码(OTP)。
     *
     * @param email 邮箱
     * @param token 收到的验证码
     */
    @SimpleFunction(description = "验证邮箱验证码(OTP)。email: 邮箱, token: 验证码")
    public void VerifyEmailOtp(String email, String token) {
        // Passes an empty phone, so only the email key is added besides type email and the token.
        verifyOtp("email", token, "", email);
    }

    /**
     * Shared by both Verify blocks: it validates the token, then posts the type, the trimmed token
     * and whichever of phone or email is non-blank to /auth/v1/verify, storing any tokens in the
     * reply.
     */
    private void verifyOtp(final String type, final String token,
                           final String phone, final String email) {
        if (!isPlatformValid) {
            reportError("VerifyOtp", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Only the token is checked. A blank phone or email is not rejected and simply leaves that
        // key out of the body.
        if (token == null || token.trim().isEmpty()) {
            reportError("VerifyOtp", -1, "验证码不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("type", type);
                body.put("token", token.trim());
                if (phone != null && !phone.trim().isEmpty()) {
                    body.put("phone", phone.trim());
                }
                if (email != null && !email.trim().isEmpty()) {
                    body.put("email", email.trim());
                }

                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/verify",
                    body.toString(), "VerifyOtp", false,
                    (responseCode, result) -> {
                        // Tokens from the reply are stored before OtpVerified fires, so the event
                        // handler can read the new AccessToken.
                        autoStoreTokens(result);
                        OtpVerified(responseCode, result);
                    });
            } catch (Exception e) {
                reportError("VerifyOtp", -1, "验证码校验失败: " + e.getMessage());
            }
        });
    }

    // ========== Token管理 ==========

    /**
     * 用RefreshToken刷新AccessToken。
     */
    @SimpleFunction(description = "用RefreshToken刷新AccessToken")
    public void RefreshAccessToken() {
        if (!isPlatformValid) {
            reportError("RefreshToken", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // refreshToken starts as "" and is only ever set to a non-empty value or to "", so it is
        // never null and isEmpty is enough here.
        if (refreshToken.isEmpty()) {
            reportError("RefreshToken", -1, "没有可用的刷新令牌，请先登录");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                // The field is read inside the background task, so the value sent is whatever is
                // stored when the task runs.
                body.put("refresh_token", refreshToken);

                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/token?grant_type=refresh_token",
                    body.toString(), "RefreshToken", false,
                    (responseCode, result) -> {
                        // autoStoreTokens overwrites each token only when the reply contains it,
                        // so the next refresh sends the newest refresh token it received.
                        autoStoreTokens(result);
                        RefreshAccessTokenSuccess();
                    });
            } catch (Exception e) {
                reportError("RefreshToken", -1, "刷新令牌失败: " + e.getMessage());
            }
        });
    }

    // ========== 用户信息 ==========

    /**
     * 获取当前登录用户信息。
     * 需要已登录（AccessToken已设置）。
     */
    @SimpleFunction(description = "获取当前登录用户信息（需已登录）")
    public void GetUser() {
        if (!isPlatformValid) {
            reportError("GetUser", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // validateConfigWithToken is the check used by every call in this class that passes true
        // to executeRequest and needs the stored access token.
        if (!validateConfigWithToken()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                // A GET with a null body. The reply goes straight to GetUserSuccess and does not
                // pass through autoStoreTokens.
                executeRequest("GET", getEffectiveProjectUrl() + "/auth/v1/user",
                    null, "GetUser", true,
                    (responseCode, result) -> GetUserSuccess(responseCode, result));
            } catch (Exception e) {
                reportError("GetUser", -1, "获取用户信息失败: " + e.getMessage());
            }
        });
    }

    /**
     * 修改用户信息。
     * 需已登录。可修改: 邮箱、密码、用户数据(data字段)。
     *
     * 示例:
     * - 只修改邮箱: UpdateUser("new@example.com", "", "")
     * - 只修改密码: UpdateUser("", "newPassword", "")
     * - 修改用户数据: UpdateUser("", "", "{\"username\":\"john\"}")
     *
     * @param email 新邮箱（不修改传""）
     * @param password 新密码（不修改传""）
     * @param dataJson 用户数据JSON字符串（不修改传""，如 {"username":"john","avatar":"url"}）
     */
    @SimpleFunction(description = "修改用户信息（需已登录）。email/password/dataJson可为空表示不修改")
    public void UpdateUser(String email, String password, String dataJson) {
        if (!isPlatformValid) {
            reportError("UpdateUser", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (!validateConfigWithToken()) return;

        // The body is built on the calling thread, so a malformed dataJson is reported before any
        // background task starts.
        JSONObject body = new JSONObject();
        try {
            if (email != null && !email.trim().isEmpty()) {
                body.put("email", email.trim());
            }
            if (password != null && !password.trim().isEmpty()) {
                body.put("password", password.trim());
            }
            if (dataJson != null && !dataJson.trim().isEmpty()) {
                // dataJson is parsed into a nested object under data, so {"username":"john"}
                // becomes {"data":{"username":"john"}}. Text that is not a JSON object throws and
                // lands in the catch below.
                body.put("data", new JSONObject(dataJson.trim()));
            }
        } catch (Exception e) {
            reportError("UpdateUser", -1, "dataJson格式错误: " + e.getMessage());
            return;
        }

        // If all three arguments are blank, the body has zero keys and is rejected instead of
        // being sent as an empty update.
        if (body.length() == 0) {
            reportError("UpdateUser", -1, "至少需要提供一个要修改的字段");
            return;
        }

        AsynchUtil.runAsynchronously(() -> {
            try {
                // PUT with true as the flag; body is effectively final, which lets the lambda
                // capture it.
                executeRequest("PUT", getEffectiveProjectUrl() + "/auth/v1/user",
                    body.toString(), "UpdateUser", true,
                    (responseCode, result) -> {
                        // A reply that is a plain user object matches the id fallback in
                        // autoStoreTokens, so UserId may be rewritten even when no token is
                        // returned.
                        autoStoreTokens(result);
                        UpdateUserSuccess(responseCode, result);
                    });
            } catch (Exception e) {
                reportError("UpdateUser", -1, "修改用户信息失败: " + e.getMessage());
            }
        });
    }

    /**
     * 退出登录。
     * 注销服务端会话并清除本地存储的令牌。
     */
    @SimpleFunction(description = "退出登录（需已登录）")
    public void SignOut() {
        if (!isPlatformValid) {
            reportError("SignOut", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        if (!validateConfigWithToken()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                // A token-bearing POST with an empty object body.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/logout",
                    "{}", "SignOut", true,
                    (responseCode, result) -> {
                        // 清除本地令牌
                        accessToken = "";
                        // Local state is cleared inside the callback rather than before the
                        // request, so the access token is still set for the logout call itself.
                        refreshToken = "";
                        userId = "";
                        // The event fires after the fields are emptied, so handlers already see
                        // blank AccessToken, RefreshToken and UserId.
                        SignOutSuccess(responseCode, result);
                    });
            } catch (Exception e) {
                reportError("SignOut", -1, "退出登录失败: " + e.getMessage());
            }
        });
    }

    /**
     * 发送密码重置邮件。
     *
     * @param email 邮箱
     */
    @SimpleFunction(description = "发送密码重置邮件")
    public void ResetPasswordForEmail(final String email) {
        if (!isPlatformValid) {
            reportError("ResetPassword", 999, "温馨提示: 此组件仅限 https://www.appstudio.example 平台使用！访问网址，联系客服可购买无限制版本。");
            return;
        }
        // Only blankness is checked; the address format is left to the server.
        if (email == null || email.trim().isEmpty()) {
            reportError("ResetPassword", -1, "邮箱不能为空");
            return;
        }
        if (!validateConfig()) return;

        AsynchUtil.runAsynchronously(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email.trim());

                // Posts to /auth/v1/recover. As with the magic link, nothing is stored from the
                // reply.
                executeRequest("POST", getEffectiveProjectUrl() + "/auth/v1/recover",
                    body.toString(), "ResetPassword", false,
                    (responseCode, result) -> ResetPasswordSent(responseCode, result));
            } catch (Exception e) {
                reportError("ResetPassword", -1, "发送重置密码邮件失败: " + e.getMessage());
            }
        });
    }

    // ========== 事件 ==========

    /**
     * 注册成功事件。
     */
    @SimpleEvent(description = "注册成功。AccessToken/RefreshToken/UserId已自动存储")
    public void SignUpSuccess() {
        // Carries no arguments. Handlers read the stored values through the AccessToken,
        // RefreshToken and UserId getters.
        EventDispatcher.dispatchEvent(this, "SignUpSuccess");
    }

    /**
     * 登录成功事件。
     */
    @SimpleEvent(description = "登录成功。AccessToken/RefreshToken/UserId已自动存储")
    public void SignInSuccess() {
        // Raised by the email, phone and ID token sign-ins alike.
        EventDispatcher.dispatchEvent(this, "SignInSuccess");
    }

    /**
     * 匿名登录成功事件。
     */
    @SimpleEvent(description = "匿名登录成功")
    public void AnonymousSignInSuccess() {
        // Only SignInAnonymously raises this event.
        EventDispatcher.dispatchEvent(this, "AnonymousSignInSuccess");
    }

    /**
     * Magic Link发送成功事件。
     */
    @SimpleEvent(description = "Magic Link已发送")
    public void MagicLinkSent(int responseCode, String data) {
        // Forwards the raw response code and body text without parsing them.
        EventDispatcher.dispatchEvent(this, "MagicLinkSent", responseCode, data);
    }

    /**
     * OTP验证码发送成功事件。
     */
    @SimpleEvent(description = "验证码已发送")
    public void OtpSent(int responseCode, String data) {
        // Shared by SendOtp and SendEmailOtp, so the data text is the only way to tell them apart.
        EventDispatcher.dispatchEvent(this, "OtpSent", responseCode, data);
    }

    /**
     * OTP验证成功事件。
     */
    @SimpleEvent(description = "验证码校验成功")
    public void OtpVerified(int responseCode, String data) {
        // Raised after autoStoreTokens, with the full reply text in data.
        EventDispatcher.dispatchEvent(this, "OtpVerified", responseCode, data);
    }

    /**
     * Token刷新成功事件。
     */
    @SimpleEvent(description = "Token刷新成功")
    public void RefreshAccessTokenSuccess() {
        // No arguments; the refreshed tokens are read through the getters.
        EventDispatcher.dispatchEvent(this, "RefreshAccessTokenSuccess");
    }

    /**
     * 获取用户信息成功事件。
     */
    @SimpleEvent(description = "获取用户信息成功")
    public void GetUserSuccess(int responseCode, String data) {
        // data is the unparsed user JSON text; parse it in blocks to read fields.
        EventDispatcher.dispatchEvent(this, "GetUserSuccess", responseCode, data);
    }

    /**
     * 修改用户信息成功事件。
     */
    @SimpleEvent(description = "修改用户信息成功")
    public void UpdateUserSuccess(int responseCode, String data) {
        // Fires after tokens and UserId may have been updated from the same reply.
        EventDispatcher.dispatchEvent(this, "UpdateUserSuccess", responseCode, data);
    }

    /**
     * 退出登录成功事件。
     */
    @SimpleEvent(description = "退出登录成功")
    public void SignOutSuccess(int responseCode, String data) {
        // The code and data come from the logout reply, while the local fields are already empty.
        EventDispatcher.dispatchEvent(this, "SignOutSuccess", responseCode, data);
    }

    /**
     * 密码重置邮件发送成功事件。
     */
    @SimpleEvent(description = "密码重置邮件已发送")
    public void ResetPasswordSent(int responseCode, String data) {
        // Carries the reply from the recover endpoint unchanged.
        EventDispatcher.dispatchEvent(this, "ResetPasswordSent", responseCode, data);
    }

    /**
     * 请求失败事件。
     */
    @SimpleEvent(description = "请求失败")
    public void RequestFailed(String operation, int errorCode, String errorMessage) {
        // The parameters are an operation name such as SignIn or VerifyOtp, a code, and a message.
        // Code -1 marks local failures and 999 the platform check in the reportError calls above.
        EventDispatcher.dispatchEvent(this, "RequestFailed", operation, errorCode, errorMessage);
    }

    // ========== 内部工具方法 ==========

    /**
     * 自动从API响应中提取并存储AccessToken、RefreshToken和UserId。
     */
    private void autoStoreTokens(String authData) {
        // Null or blank response text returns at once, leaving all three fields unchanged.
        if (authData == null || authData.trim().isEmpty()) return;

        // 提取access_token
        try {
            // Each key is extracted in its own try, so a failure on one does not stop the others.
            // An empty result keeps the previous value instead of clearing it.
            String token = extractJsonValue(authData, "access_token");
            if (!token.isEmpty()) {
                this.accessToken = token;
                android.util.Log.d("Supabase", "AccessToken stored");
            }
        } catch (Exception ignored) {}

        // 提取refresh_token
        try {
            // A reply with access_token but no refresh_token updates only the access token.
            String refresh = extractJsonValue(authData, "refresh_token");
            if (!refresh.isEmpty()) {
                this.refreshToken = refresh;
                android.util.Log.d("Supabase", "RefreshToken stored");
            }
        } catch (Exception ignored) {}

        // 提取用户ID（依次尝试 user.id、id、uid）
        String[] uidPaths = {"user.id", "id", "uid"};
        // Order matters: a nested user.id is tried before a top-level id, and uid last. The first
        // non-empty value wins, and break stops the search.
        for (String path : uidPaths) {
            try {
                // An exception for one path is ignored, so the next path is still tried.
                String uid = extractJsonValue(authData, path);
                if (!uid.isEmpty()) {
                    this.userId = uid;
                    android.util.Log.d("Supabase", "UserId stored: " + this.userId);
                    break;
                }
            } catch (Exception ignored) {}
        }
    }
}
