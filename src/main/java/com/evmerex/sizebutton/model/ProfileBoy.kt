/*
 * Declares ProfileBoy as a Profile subclass with no members of its own.
 */
package com.evmerex.sizebutton.model

class ProfileBoy : Profile()
