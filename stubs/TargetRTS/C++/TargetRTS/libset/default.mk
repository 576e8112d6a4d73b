# Stand-in for the TargetRTS file libset/default.mk (the maker's TargetRTS make system is not available):
# the defaults of every library set, overridden by libset/<libset>/libset.mk, target/<target>/target.mk and
# config/<config>/config.mk. The model compiler also reads the plain "NAME = value" lines of these four files
# (file name extensions, AR_CMD) to name the targets it generates, so keep those values literal.

CPP_EXT = .cpp
OBJ_EXT = .o
DEP_EXT = .d
LIB_PFX = lib
LIB_EXT = .a
SHLIB_PFX = lib
SHLIB_EXT = .so
EXEC_EXT =

CC = cc
LD = cc
AR_CMD = ar rc

DEFINE_TAG = -D
INCLUDE_TAG = -I
DEBUG_TAG = -g
DEPEND_TAG =
OBJECT_OPT = -c
OBJOUT_OPT = -o
OBJOUT_TAG =
EXEOUT_OPT = -o
EXEOUT_TAG =
SHLIBCCFLAGS = -fPIC

LIBSETCCFLAGS =
LIBSETCCEXTRA =
LIBSETLDFLAGS =
LIBSETLDEXTRA =
TARGETCCFLAGS =
TARGETLDFLAGS =
TARGETLIBS =

RMF = rm -f
FEEDBACK = echo
