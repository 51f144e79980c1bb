/*
 * Defines a closed set of seven panel values, NONE among them.
 */
package app.norrevik.choppa.lite.ui

enum class Panel { NONE, MENU, HELP, FM1, LIBRARY, STATIONS, WHATS_NEW }
