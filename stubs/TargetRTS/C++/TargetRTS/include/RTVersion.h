/*
 * Stand-in for the TargetRTS header include/RTVersion.h (the maker's C++ run-time library is not available).
 * The model compiler reads the TargetRTS version from the line "#define RT_VERSION_NUMBER <digits>"
 * (models.cpp.util.TargetRTS); generated code may test the macro. The number is the stand-in's own.
 */
#ifndef RTVersion_h
#define RTVersion_h

#define RT_VERSION_NUMBER 8000

#endif /* RTVersion_h */
