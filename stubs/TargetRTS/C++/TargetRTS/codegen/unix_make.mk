# Stand-in for the TargetRTS file codegen/unix_make.mk (the maker's TargetRTS make system is not available).
# Generated makefiles of the make type Unix_make (also the Default make type on Linux) include it in place of
# gnu_make.mk; they set RTS_HOME but not RTS_MKHOME. The stand-in shares gnu_make.mk, which uses plain make syntax.

RTS_MKHOME = $(RTS_HOME)
include $(RTS_HOME)/codegen/gnu_make.mk
