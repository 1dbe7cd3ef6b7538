/*
 * Lists the gamepad controls, from face buttons, shoulders and triggers to stick clicks, D-pad
 * directions and Home, each with a readable title for display.
 */
package com.braroza.cosmoviewerng

enum class GamepadButton(val title: String) {
    A("Button A"),
    B("Button B"),
    X("Button X"),
    Y("Button Y"),
    LEFT_SHOULDER("Left shoulder"),
    RIGHT_SHOULDER("Right shoulder"),
    LEFT_TRIGGER("Left trigger"),
    RIGHT_TRIGGER("Right trigger"),
    OPTIONS("Options"),
    MENU("Menu"),
    LEFT_STICK("Left stick button"),
    RIGHT_STICK("Right stick button"),
    UP("D-pad up"),
    DOWN("D-pad down"),
    LEFT("D-pad left"),
    RIGHT("D-pad right"),
    HOME("Home"),
}
