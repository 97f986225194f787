-- version 2 of the game's entry script
print("main v2")
