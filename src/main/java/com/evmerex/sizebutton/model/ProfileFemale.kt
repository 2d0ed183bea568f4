/*
 * Declares ProfileFemale as a Profile subclass with no members of its own.
 */
package com.evmerex.sizebutton.model

class ProfileFemale : Profile()
