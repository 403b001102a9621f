/*
 * The user's gender, as given through UserProperty and sent in the {USER_GENDER} placeholder.
 */
package biz.fenmeren.added.sdk.type

enum class Gender {
    MALE,
    FEMALE
}
