/*
 * Names four button kinds; the enum itself carries no styling or behaviour.
 */
package com.rentania.upspm.ui

enum class ButtonKind { Primary, Secondary, Violet, Quiet }
