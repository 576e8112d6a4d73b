# Stand-in for the RT tools script rsa_rt/tools/rtsetup.pl (the maker's tools are not available).
# Usage: rtperl rtsetup.pl <command> [<argument> ...]
# Runs the command (usually make) in the TargetRTS build environment: RSA_RT_HOME (the folder above tools/,
# unless it is set) and this tools folder in PATH. Exits with the command's status.
# The model compiler finds it as $(RSA_RT_HOME)/tools/rtsetup.pl (Env.initRTVariables) and puts it in place of a
# make argument "rtsetup.pl".
use strict;
use warnings;
use File::Basename qw(dirname);
use File::Spec;

die "usage: rtsetup.pl <command> [<argument> ...]\n" unless @ARGV;
my $tools = dirname(File::Spec->rel2abs(__FILE__));
$ENV{RSA_RT_HOME} = dirname($tools) unless $ENV{RSA_RT_HOME};
$ENV{PATH} = $tools . ($^O eq 'MSWin32' ? ';' : ':') . ($ENV{PATH} // '');
my $status = system { $ARGV[0] } @ARGV;
die "rtsetup.pl: cannot run $ARGV[0]: $!\n" if $status == -1;
exit($status & 127 ? 1 : $status >> 8);
