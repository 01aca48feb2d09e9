/*
 * Stand-in for one tag of the game's tag filter display com.fs.starfarer.campaign.command.M (the
 * game cannot be had here): the tag's id in field oO0000 and its label in field `new` (a name Java
 * cannot declare, hence Kotlin).
 */
package com.fs.starfarer.campaign.command

class Tag(val oO0000: String, val `new`: String)
