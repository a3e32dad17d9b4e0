[playlist]
NumberOfEntries=1
File1=http://radio-list.example/stream/gurbani
Title1=Gurbani Radio
Length1=-1
Version=2
