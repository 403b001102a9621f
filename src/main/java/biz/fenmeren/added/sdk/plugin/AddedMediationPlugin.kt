/*
 * Declares two public top-level read-only strings, each naming an ad provider.
 */
package biz.fenmeren.added.sdk.plugin

val FENMEREN_PROVIDER_NAME = "FENMEREN"
val ADPOPCORN_PROVIDER_NAME = "ADPOPCORN"
