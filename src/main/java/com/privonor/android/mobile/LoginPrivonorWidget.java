/*
 * Drives login through the XLogin library and reports the outcome as an Either of Error or
 * LoginInfo. start opens the authentication widget through a ProxyActivity, or, depending on the
 * OpenMode, reuses a stored token. refreshToken seeds XLogin with the current token data and asks
 * it to refresh, optionally falling back to the widget flow. Both flows schedule their XLogin work
 * on MainThreadScheduler, complete a CompletableFuture from XLogin callbacks, and pass the result
 * to the caller's callback through MainThreadScheduler again. Args is an immutable value turned
 * into a LoginConfig before each XLogin.init.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public final class LoginPrivonorWidget {
	public static void start(Context context, Args args, Consumer<Either<Error, LoginInfo>> callback) {
		// The callback is posted through MainThreadScheduler.schedule rather than called from the
		// thread that completed the future.
		FutureUtils.ifCompleted(
				startInternal(context, args),
				result -> MainThreadScheduler.schedule(() -> callback.accept(result))
		);
	}

	public static void refreshToken(
			LoginInfo current,
			Context context,
			Args args,
			boolean interactive,
			Consumer<Either<Error, LoginInfo>> callback
	) {
		// Only the first completion takes effect, as CompletableFuture ignores later complete
		// calls.
		CompletableFuture<Either<Error, LoginInfo>> future = new CompletableFuture<>();
		MainThreadScheduler.schedule(() -> {
			// Without a refresh token the future fails at once, and XLogin is never touched.
			OptionalUtils.voidFold(
					current.getRefreshToken(),
					refreshToken -> {
						StartStopWatch stopWatch = new StartStopWatch();
						try {
							// XLogin is initialized with the args configuration before any token
							// data is set, and canRefreshToken is asked only after setTokenData.
							XLogin.init(context, args.toLoginConfig());
							stopWatch.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);
							// The expiry is taken from the token's custom expiry time, else from
							// the expiry of the token parsed as a JWT, else the current time.
							// toEpochSecs turns the chosen value into seconds for setTokenData.
							long expiryTimeSeconds = OptionalUtils.or(
									current.getToken().getValue().getCustomExpiryTime(),
									() -> DecodedJWT.parse(current.getToken().getValue().toString()).asRight()
											.flatMap(DecodedJWT::getExpiryTime))
									.orElse(ExpiryTime.now())
									.toEpochSecs();
							Logger.debug(
									"[RefreshToken] Updating token data (expiryTime=%d)",
									expiryTimeSeconds
							);
							XLogin.setTokenData(
									current.getToken().getValue().toString(),
									refreshToken.getValue().toString(),
									expiryTimeSeconds
							);
							if (XLogin.canRefreshToken()) {
								XLogin.refreshToken(new RefreshTokenCallback() {
									@Override
									public void onSuccess() {
										Logger.debug("[RefreshToken] Received a success callback from Privonor");
										// The result is rebuilt from the token now held by
										// AuthUtilsPrivonor, not from current.
										future.complete(makeResultForCurrentToken());
									}

									@Override
									public void onError(Throwable error, String desc) {
										// The Error carries Recoverability.classifyThrowable of
										// the reported throwable, together with the description
										// from the callback.
										Error localError = Error.of(
												Recoverability.classifyThrowable(error),
												"Received a failure callback from Privonor:\n%s",
												desc
										);
										Logger.error(localError.withPrefix("[RefreshToken]"));
										FutureUtils.completeAsLeft(future, localError);
									}
								});
							} else {
								// When XLogin reports the data as not refreshable, the future
								// fails and refreshToken is never called.
								FutureUtils.completeAsError(
										future,
										"The login token cannot be refreshed due to the invalid refresh data"
								);
							}
						} catch (Exception e) {
							// Exceptions from init, JWT parsing or the XLogin calls fail the
							// future instead of escaping the scheduled task.
							Logger.errorD("Failed to refresh the login token", e);
							FutureUtils.completeAsError(future, "Failed to refresh the login token", e);
						}
					},
					() -> FutureUtils.completeAsError(
							future,
							"A valid refresh token is required to be able to refresh the login token"
					)
			);
		});
		// After a failed refresh, interactive callers fall back to startInternal with the same
		// args. That path honours the OpenMode in args, so with Silent and no stored token it
		// still ends in an error rather than opening the widget. Non-interactive callers receive
		// the original error.
		FutureUtils.ifCompleted(FutureUtils.flatMapLeft(future, error -> {
			if (interactive) {
				return startInternal(context, args);
			} else {
				return FutureUtils.completedAsLeft(error);
			}
		}), result -> MainThreadScheduler.schedule(() -> callback.accept(result)));
	}

	static CompletableFuture<Either<Error, LoginInfo>> startInternal(Context context, Args args) {
		// The future is returned at once; all work runs in a task posted to MainThreadScheduler,
		// and completion arrives later from a widget or proxy callback.
		final CompletableFuture<Either<Error, LoginInfo>> future = new CompletableFuture<>();
		MainThreadScheduler.schedule(() -> {
			final StartStopWatch stopWatch = new StartStopWatch();
			// Any Context that is not an Activity fails the future before XLogin is initialized.
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;
				try {
					XLogin.init(context, args.toLoginConfig());
					stopWatch.stop(false, "Initialized XLogin", Logger::debug);
					boolean proceedNeeded = true;
					// Silent returns the stored login or an error. SilentWithInteractiveFallback
					// returns the stored login or goes on to the widget. Interactive skips this
					// block, so proceedNeeded stays true and the widget always opens.
					if (args.getOpenMode() == OpenMode.Silent || args.getOpenMode() == OpenMode.SilentWithInteractiveFallback) {
						final Optional<LoginInfo> maybeInfo = makeResultForCurrentToken().asRight();
						if (maybeInfo.isPresent()) {
							FutureUtils.completeAsRight(future, maybeInfo.get());
							proceedNeeded = false;
						} else if (args.getOpenMode() == OpenMode.SilentWithInteractiveFallback) {
							proceedNeeded = true;
						} else {
							proceedNeeded = false;
							FutureUtils.completeAsError(future,
									"Were unable to login silently as no valid login information was present");
						}
					}
					if (proceedNeeded) {
						// Opening the proxy activity starts the widget, and closing it delivers
						// the activity result that finishes authentication.
						ProxyActivity.open(activity, new ProxyActivity.IListener() {
							@Override
							public void onProxyActivityOpened(Activity proxyActivity) {
								stopWatch.stop(false, "Opened a proxy activity for authentication widget",
										Logger::debug);
								// A null locale in args is passed on to XLogin as null.
								final String locale = Optional.ofNullable(args.getLocale())
										.map(LocaleInfo::toString)
										.orElse(null);
								XLogin.startAuthWithPrivonorWidget(proxyActivity, new StartPrivonorWidgetAuthCallback() {
									@Override
									public void onAuthStarted() {
										// Opening the widget only logs; the future is completed
										// later, from onProxyActivityClosed or from onError here.
										Logger.verbose("Authentication widget has been successfully opened.");
										stopWatch.stop(false, "Opened an authentication widget", Logger::debug);
									}

									@Override
									public void onError(Throwable throwable, String reason) {
										FutureUtils.completeAsError(
												future,
												String.format(
														Locale.getDefault(),
														"Failed to open authentication widget (%s)",
														reason
												),
												throwable
										);
									}
								}, locale);
							}

							@Override
							public void onProxyActivityClosed(ProxyActivity.Result proxyResult) {
								stopWatch.stop(false, "Closed the authentication widget's proxy activity",
										Logger::debug);
								if (proxyResult != null) {
									// The proxy's request code, result code and data are forwarded
									// to XLogin together with the original activity, not the
									// proxy.
									XLogin.finishAuthWithPrivonorWidget(activity, proxyResult.getRequestCode(),
											proxyResult.getCode(), proxyResult.getData(),
											new FinishPrivonorWidgetAuthCallback() {
												@Override
												public void onAuthSuccess() {
													Logger.verbose("Authentication using the widget has been successful.");
													stopWatch.stop(false, "Authentication widget succeeded",
															Logger::debug);
													// The result is read back from the stored token, so
													// success still yields an error if no current token
													// is found.
													future.complete(makeResultForCurrentToken());
												}

												@Override
												public void onAuthCancelled() {
													Logger.verbose("Authentication via the widget has been canceled.");
													stopWatch.stop(false, "Authentication widget cancelled",
															Logger::debug);
													FutureUtils.completeAsError(
															future,
															"Authentication using the widget has been canceled."
													);
												}

												@Override
												public void onAuthError(Throwable throwable, String reason) {
													stopWatch.stop(false, "Authentication widget failed", Logger::debug);
													FutureUtils.completeAsError(
															future,
															String.format(
																	Locale.getDefault(),
																	"Authentication using the widget has failed (%s).",
																	reason
															),
															throwable
													);
												}
											});
								} else {
									// A null proxy result is treated as an unexpected close and
									// fails the future.
									FutureUtils.completeAsError(future, "Privonor Login activity closed unexpectedly.");
								}
							}
						});
					}
				} catch (Exception e) {
					Logger.errorD("Failed to start a proxy activity for the authentication widget.", e);
					FutureUtils.completeAsError(future, "Failed to start a proxy activity for the authentication widget.", e);
				}
			} else {
				Logger.errorD(
						"Failed to open the authentication widget due to the passed context not being a valid activity.");
				FutureUtils.completeAsError(future,
						"Failed to open the authentication widget due to the passed context not being a valid activity.");
			}
		});
		return future;
	}

	private static Either<Error, LoginInfo> makeResultForCurrentToken() {
		// Fails with an Error when AuthUtilsPrivonor holds no current token; the refresh token is
		// optional and is passed as null when absent.
		return Either.ofOptional(
				AuthUtilsPrivonor.getCurrentToken(),
				() -> Error.of("Authentication token is invalid")
		).mapRight(token -> LoginInfo.create(token, AuthUtilsPrivonor.getCurrentRefreshToken().orElse(null)));
	}

	/**
	 * Chooses how startInternal treats an already stored login before deciding whether to open the
	 * widget.
	 */
	public enum OpenMode {
		Silent, SilentWithInteractiveFallback, Interactive
	}

	/**
	 * Every with method returns a new Args with one field replaced, leaving the original
	 * unchanged.
	 */
	public static final class Args {
		private final LoginUuid loginUuid;
		private final OAuth2ClientId oauth2ClientId;
		private final LocaleInfo locale;
		private final OpenMode openMode;

		public Args(LoginUuid loginUuid, OAuth2ClientId oAuth2ClientId, LocaleInfo locale, OpenMode openMode) {
			this.loginUuid = loginUuid;
			this.oauth2ClientId = oAuth2ClientId;
			this.locale = locale;
			this.openMode = openMode;
		}

		public Args(LoginUuid loginUuid, OAuth2ClientId oAuth2ClientId) {
			// Defaults to no locale and SilentWithInteractiveFallback.
			this(loginUuid, oAuth2ClientId, null, OpenMode.SilentWithInteractiveFallback);
		}

		public LoginUuid getLoginUuid() {
			return loginUuid;
		}

		public OAuth2ClientId getOAuth2ClientId() {
			return oauth2ClientId;
		}

		public LocaleInfo getLocale() {
			return locale;
		}

		public OpenMode getOpenMode() {
			return openMode;
		}

		public Args withLoginUuid(LoginUuid loginUuid) {
			return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
		}

		public Args withOAuth2ClientId(OAuth2ClientId oAuth2ClientId) {
			return new Args(getLoginUuid(), oAuth2ClientId, getLocale(), getOpenMode());
		}

		public Args withLocale(LocaleInfo locale) {
			return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
		}

		public Args withOpenMode(OpenMode openMode) {
			return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
		}

		LoginConfig toLoginConfig() {
			// Only the login UUID and client id reach the XLogin configuration; locale and open
			// mode are read directly by startInternal.
			return AuthUtilsPrivonor.buildLoginConfig(loginUuid, oauth2ClientId);
		}
	}
}
