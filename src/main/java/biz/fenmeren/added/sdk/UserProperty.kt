/*
 * Holds optional profile fields about a user, filled in step by step through the nested Builder;
 * any field that is never set stays null in the result.
 */
package biz.fenmeren.added.sdk

import biz.fenmeren.added.sdk.type.Gender

data class UserProperty(val userId: String?,
                        val gender: Gender?,
                        val yearOfBirth: Int?,
                        val language: String?,
                        val country: String?) {
  /**
   * Each setter stores its value and returns the same Builder so calls can chain; build can be
   * called more than once and passes the current values each time.
   */
  class Builder {
    private var userId: String? = null
    private var gender: Gender? = null
    private var yearOfBirth: Int? = null
    private var language: String? = null
    private var country: String? = null
    
    fun setUserId(userId: String): Builder {
      this.userId = userId
      return this
    }
    
    fun setGender(gender: Gender): Builder {
      this.gender = gender
      return this
    }
    
    fun setYearOfBirth(yearOfBirth: Int): Builder {
      this.yearOfBirth = yearOfBirth
      return this
    }
    
    fun setLanguage(language: String): Builder {
      this.language = language
      return this
    }
    
    fun setCountry(country: String): Builder {
      this.country = country
      return this
    }
    
    fun build(): UserProperty {
      return UserProperty(userId, gender, yearOfBirth, language, country)
    }
  }
}
