/* Stand-in for the SIP/media stack's native libraries (libutils, libtinyWRAP): the build compiles this
   empty file into the three class path resources that Engine copies and loads with System.load. */
