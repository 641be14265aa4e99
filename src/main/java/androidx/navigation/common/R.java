package androidx.navigation.common;

public final class R {
  private R() {
  }

  public static final class attr {
    /**
     * @attr name androidx.navigation.common:action
     */
    public static int action = 0x7f030002;
    /**
     * @attr name androidx.navigation.common:argType
     */
    public static int argType = 0x7f03003d;
    /**
     * @attr name androidx.navigation.common:destination
     */
    public static int destination = 0x7f030184;
    /**
     * @attr name androidx.navigation.common:enterAnim
     */
    public static int enterAnim = 0x7f0301ba;
    /**
     * @attr name androidx.navigation.common:exitAnim
     */
    public static int exitAnim = 0x7f0301c5;
    /**
     * @attr name androidx.navigation.common:launchSingleTop
     */
    public static int launchSingleTop = 0x7f03028d;
    /**
     * @attr name androidx.navigation.common:mimeType
     */
    public static int mimeType = 0x7f030334;
    /**
     * @attr name androidx.navigation.common:nullable
     */
    public static int nullable = 0x7f030379;
    /**
     * @attr name androidx.navigation.common:popEnterAnim
     */
    public static int popEnterAnim = 0x7f0303a5;
    /**
     * @attr name androidx.navigation.common:popExitAnim
     */
    public static int popExitAnim = 0x7f0303a6;
    /**
     * @attr name androidx.navigation.common:popUpTo
     */
    public static int popUpTo = 0x7f0303a7;
    /**
     * @attr name androidx.navigation.common:popUpToInclusive
     */
    public static int popUpToInclusive = 0x7f0303a8;
    /**
     * @attr name androidx.navigation.common:popUpToSaveState
     */
    public static int popUpToSaveState = 0x7f0303a9;
    /**
     * @attr name androidx.navigation.common:restoreState
     */
    public static int restoreState = 0x7f0303cb;
    /**
     * @attr name androidx.navigation.common:route
     */
    public static int route = 0x7f0303d1;
    /**
     * @attr name androidx.navigation.common:startDestination
     */
    public static int startDestination = 0x7f03041a;
    /**
     * @attr name androidx.navigation.common:uri
     */
    public static int uri = 0x7f0304f9;

    private attr() {
    }
  }

  public static final class styleable {
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #NavAction_android_id android:id}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_destination androidx.navigation.common:destination}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_enterAnim androidx.navigation.common:enterAnim}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_exitAnim androidx.navigation.common:exitAnim}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_launchSingleTop androidx.navigation.common:launchSingleTop}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_popEnterAnim androidx.navigation.common:popEnterAnim}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_popExitAnim androidx.navigation.common:popExitAnim}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_popUpTo androidx.navigation.common:popUpTo}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_popUpToInclusive androidx.navigation.common:popUpToInclusive}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_popUpToSaveState androidx.navigation.common:popUpToSaveState}</code></td><td /></tr>
     * <tr><td><code>{@link #NavAction_restoreState androidx.navigation.common:restoreState}</code></td><td /></tr>
     * </table>
     * @see #NavAction_android_id
     * @see #NavAction_destination
     * @see #NavAction_enterAnim
     * @see #NavAction_exitAnim
     * @see #NavAction_launchSingleTop
     * @see #NavAction_popEnterAnim
     * @see #NavAction_popExitAnim
     * @see #NavAction_popUpTo
     * @see #NavAction_popUpToInclusive
     * @see #NavAction_popUpToSaveState
     * @see #NavAction_restoreState
     */
    public static int[] NavAction = {
      0x010100d0, 0x7f030184, 0x7f0301ba, 0x7f0301c5,
      0x7f03028d, 0x7f0303a5, 0x7f0303a6, 0x7f0303a7,
      0x7f0303a8, 0x7f0303a9, 0x7f0303cb
    };
    /**
     * This symbol is the offset where the {@link android.R.attr#id}
     * attribute's value can be found in the {@link #NavAction} array.
     * @attr name android:id
     */
    public static int NavAction_android_id = 0;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#destination}.
     * @attr name androidx.navigation.common:destination
     */
    public static int NavAction_destination = 1;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#enterAnim}.
     * @attr name androidx.navigation.common:enterAnim
     */
    public static int NavAction_enterAnim = 2;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#exitAnim}.
     * @attr name androidx.navigation.common:exitAnim
     */
    public static int NavAction_exitAnim = 3;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#launchSingleTop}.
     * @attr name androidx.navigation.common:launchSingleTop
     */
    public static int NavAction_launchSingleTop = 4;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#popEnterAnim}.
     * @attr name androidx.navigation.common:popEnterAnim
     */
    public static int NavAction_popEnterAnim = 5;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#popExitAnim}.
     * @attr name androidx.navigation.common:popExitAnim
     */
    public static int NavAction_popExitAnim = 6;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#popUpTo}.
     * @attr name androidx.navigation.common:popUpTo
     */
    public static int NavAction_popUpTo = 7;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#popUpToInclusive}.
     * @attr name androidx.navigation.common:popUpToInclusive
     */
    public static int NavAction_popUpToInclusive = 8;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#popUpToSaveState}.
     * @attr name androidx.navigation.common:popUpToSaveState
     */
    public static int NavAction_popUpToSaveState = 9;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#restoreState}.
     * @attr name androidx.navigation.common:restoreState
     */
    public static int NavAction_restoreState = 10;
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #NavArgument_android_name android:name}</code></td><td /></tr>
     * <tr><td><code>{@link #NavArgument_android_defaultValue android:defaultValue}</code></td><td /></tr>
     * <tr><td><code>{@link #NavArgument_argType androidx.navigation.common:argType}</code></td><td /></tr>
     * <tr><td><code>{@link #NavArgument_nullable androidx.navigation.common:nullable}</code></td><td /></tr>
     * </table>
     * @see #NavArgument_android_name
     * @see #NavArgument_android_defaultValue
     * @see #NavArgument_argType
     * @see #NavArgument_nullable
     */
    public static int[] NavArgument = {
      0x01010003, 0x010101ed, 0x7f03003d, 0x7f030379
    };
    /**
     * This symbol is the offset where the {@link android.R.attr#name}
     * attribute's value can be found in the {@link #NavArgument} array.
     * @attr name android:name
     */
    public static int NavArgument_android_name = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#defaultValue}
     * attribute's value can be found in the {@link #NavArgument} array.
     * @attr name android:defaultValue
     */
    public static int NavArgument_android_defaultValue = 1;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#argType}.
     * @attr name androidx.navigation.common:argType
     */
    public static int NavArgument_argType = 2;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#nullable}.
     * @attr name androidx.navigation.common:nullable
     */
    public static int NavArgument_nullable = 3;
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #NavDeepLink_android_autoVerify android:autoVerify}</code></td><td /></tr>
     * <tr><td><code>{@link #NavDeepLink_action androidx.navigation.common:action}</code></td><td /></tr>
     * <tr><td><code>{@link #NavDeepLink_mimeType androidx.navigation.common:mimeType}</code></td><td /></tr>
     * <tr><td><code>{@link #NavDeepLink_uri androidx.navigation.common:uri}</code></td><td /></tr>
     * </table>
     * @see #NavDeepLink_android_autoVerify
     * @see #NavDeepLink_action
     * @see #NavDeepLink_mimeType
     * @see #NavDeepLink_uri
     */
    public static int[] NavDeepLink = {
      0x010104ee, 0x7f030002, 0x7f030334, 0x7f0304f9
    };
    /**
     * This symbol is the offset where the {@link android.R.attr#autoVerify}
     * attribute's value can be found in the {@link #NavDeepLink} array.
     * @attr name android:autoVerify
     */
    public static int NavDeepLink_android_autoVerify = 0;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#action}.
     * @attr name androidx.navigation.common:action
     */
    public static int NavDeepLink_action = 1;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#mimeType}.
     * @attr name androidx.navigation.common:mimeType
     */
    public static int NavDeepLink_mimeType = 2;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#uri}.
     * @attr name androidx.navigation.common:uri
     */
    public static int NavDeepLink_uri = 3;
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #NavGraphNavigator_startDestination androidx.navigation.common:startDestination}</code></td><td /></tr>
     * </table>
     * @see #NavGraphNavigator_startDestination
     */
    public static int[] NavGraphNavigator = {
      0x7f03041a
    };
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#startDestination}.
     * @attr name androidx.navigation.common:startDestination
     */
    public static int NavGraphNavigator_startDestination = 0;
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #Navigator_android_label android:label}</code></td><td /></tr>
     * <tr><td><code>{@link #Navigator_android_id android:id}</code></td><td /></tr>
     * <tr><td><code>{@link #Navigator_route androidx.navigation.common:route}</code></td><td /></tr>
     * </table>
     * @see #Navigator_android_label
     * @see #Navigator_android_id
     * @see #Navigator_route
     */
    public static int[] Navigator = {
      0x01010001, 0x010100d0, 0x7f0303d1
    };
    /**
     * This symbol is the offset where the {@link android.R.attr#label}
     * attribute's value can be found in the {@link #Navigator} array.
     * @attr name android:label
     */
    public static int Navigator_android_label = 0;
    /**
     * This symbol is the offset where the {@link android.R.attr#id}
     * attribute's value can be found in the {@link #Navigator} array.
     * @attr name android:id
     */
    public static int Navigator_android_id = 1;
    /**
     * <p>This corresponds to the global attribute resource symbol {@link androidx.navigation.common.R.attr#route}.
     * @attr name androidx.navigation.common:route
     */
    public static int Navigator_route = 2;

    private styleable() {
    }
  }
}
