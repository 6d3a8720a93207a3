/*
 * Stand-in for the GameStick console SDK, which no registry serves: only the type the game names.
 */
package com.playjam.gamestick.databaseinterfaceservice;

public class AppItems {
}
