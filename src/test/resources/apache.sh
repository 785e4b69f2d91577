# Stands for Apache's start and stop commands in the tests: notes the call and its environment.
echo "$1 $EAA_A $EAA_B" >> target/apache.log
