/*
 * Defines the extra settings a mediation plugin can receive. Each entry pairs a response key and a
 * display title with the Java class its value is expected to hold, and the additional-info maps
 * use these entries as their keys.
 */
package biz.fenmeren.added.sdk.plugin

enum class AddedAdMediationPluginAdditionalInfoKey (
  val responseKey: String,
  val title: String,
  val dataType: Class<*>? = null
) {

  USER_ID("userId", "유저 아이디", String::class.java),
  USER_GENDER("userGender", "유저 성별", Int::class.java),
  USER_YEAR_OF_BIRTH("userYearOfBirth", "유저 생년", Int::class.java),
  USER_LANGUAGE("userLanguage", "유저 언어", String::class.java),
  USER_COUNTRY("userCountry", "유저 국가", String::class.java),
  BANNER_ANIMATION_TYPE("bannerAnimationType", "애니메이션 타입", Int::class.java),
  BANNER_AUTO_BG_COLOR("bannerAutoBgColor", "배경색 자동 설정", Boolean::class.java),
  BANNER_REWARD_COMMENT("bannerRewardComment", "리워드 코멘트", String::class.java),
  BANNER_REWARD_INTERVAL_SEC("bannerRewardIntervalSec", "리워드 지급 간격", Int::class.java),
  BANNER_REWARD_MAX_PER_USER_DAY("bannerRewardMaxPerUserDay", "리워드 최대 지급 횟수", Int::class.java);

}
